/*
 * Builds a list of the room's documents followed by its media coursewares. The list is rebuilt
 * whenever the room's full document list arrives and whenever CoursewareManageEnable turns true. A
 * document counts as opened if any element of the router's AllDocViewList has its id; its row then
 * says "opened" and has no click action. Other documents go through openDoc, which extends that
 * list, so the rebuilt row is marked opened. The hosting context must implement RouterListener to
 * supply the router.
 */
package com.baijiayun.groupclassui.window.coursewaremanage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.global.RouterListener;
import com.baijiayun.livecore.models.LPDocViewElementModel;
import com.baijiayun.livecore.models.LPDocViewUpdateModel;
import com.baijiayun.livecore.models.LPDocumentModel;
import com.baijiayun.livecore.models.courseware.LPMediaCoursewareModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

/**
 * The courseware manager shown by CoursewareLayer: lists the room's documents and media. A
 * document opens as a window in the sync area for every member, a media file plays in the media
 * player; the close button sends CoursewareManageEnable false.
 */
public class CourseManageWindow extends Fragment {
    private IRouter router;
    private LinearLayout listView;
    /**
     * Null until the first document list arrives. refresh() does nothing before then.
     */
    private List<LPDocumentModel> docs;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bjy_group_fragment_course_manage, container, false);
        // The cast fails with a ClassCastException if the context is not a RouterListener.
        router = ((RouterListener) requireContext()).getRouter();
        listView = view.findViewById(R.id.course_manage_list);
        view.findViewById(R.id.course_manage_close).setOnClickListener(v ->
                router.getSubjectByKey(EventKey.CoursewareManageEnable).onNext(false));
        disposables.add(router.getLiveRoom().getDocListVM().getObservableOfDocAll()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(all -> {
                    // Each emission replaces the whole list, and the rows are rebuilt from
                    // scratch.
                    docs = all.docList;
                    refresh();
                }));
        // Windows opened or closed by anyone change the "opened" marks.
        disposables.add(router.getSubjectByKey(EventKey.CoursewareManageEnable)
                .ofType(Boolean.class)
                .filter(show -> show)
                .subscribe(show -> refresh()));
        return view;
    }

    private void refresh() {
        // Both guards are needed: the list view exists only after inflation, and docs exists only
        // after the first emission.
        if (listView == null || docs == null) return;
        listView.removeAllViews();
        List<LPDocViewElementModel> opened = router.getListByKey(EventKey.AllDocViewList, LPDocViewElementModel.class);
        for (LPDocumentModel doc : docs) {
            boolean isOpened = false;
            // Matches are OR-ed over every element. For example, with elements for docs "a" and
            // "b", doc "b" is marked opened and doc "c" is not.
            for (LPDocViewElementModel element : opened) {
                isOpened |= doc.id.equals(element.docId);
            }
            addItem(doc.name, isOpened ? R.string.bjy_group_course_manage_opened : R.string.bjy_group_course_manage_open,
                    isOpened ? null : v -> openDoc(doc));
        }
        // Media rows always offer Play and never show an opened state. Each click sends that media
        // model to openMediaPlayerWindow.
        for (LPMediaCoursewareModel media : router.getLiveRoom().getDocListVM().getMediaCoursewareList()) {
            addItem(media.name, R.string.bjy_group_course_manage_play,
                    v -> router.getSubjectByKey(EventKey.openMediaPlayerWindow).onNext(media));
        }
    }

    private void addItem(String name, int action, View.OnClickListener listener) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.bjy_group_item_course_manage, listView, false);
        ((TextView) item.findViewById(R.id.course_manage_item_name)).setText(name);
        ((TextView) item.findViewById(R.id.course_manage_item_action)).setText(action);
        // Opened documents pass a null listener, so tapping them does nothing.
        item.setOnClickListener(listener);
        listView.addView(item);
    }

    /** The room's window list gets the document; the others hear it from the room, this side through UpdatePPTView. */
    private void openDoc(LPDocumentModel doc) {
        List<LPDocViewElementModel> all = router.getListByKey(EventKey.AllDocViewList, LPDocViewElementModel.class);
        LPDocViewElementModel element = new LPDocViewElementModel();
        element.docId = doc.id;
        element.name = doc.name;
        all.add(element);
        LPDocViewUpdateModel update = new LPDocViewUpdateModel();
        update.docId = doc.id;
        update.action = "add";
        update.all = all;
        // The extended list is stored back before refresh(), so the rebuilt row for this document
        // shows as opened with no listener.
        router.setObjectByKey(EventKey.AllDocViewList, all);
        router.getLiveRoom().getDocListVM().requestDocViewUpdate(update);
        router.getSubjectByKey(EventKey.UpdatePPTView).onNext(update);
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes both subscriptions, so no refresh runs against a destroyed fragment.
        disposables.clear();
    }
}
