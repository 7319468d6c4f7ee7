// Stand-in for the SDK's ShapeVM: keeps a whiteboard's shapes in the LocalRoom and hands them to the other members' ShapeDispatchers.
package com.baijiayun.livecore.viewmodels.impl;

import android.text.TextUtils;

import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.models.LPShapeModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeDelModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeMultipleModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeSingleModel;
import com.baijiayun.livecore.ppt.whiteboard.ShapeDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ShapeVM {
    private final LiveRoom liveRoom;
    private final ShapeDispatcher dispatcher;

    public ShapeVM(LiveRoom liveRoom, ShapeDispatcher dispatcher) {
        this.liveRoom = liveRoom;
        this.dispatcher = dispatcher;
    }

    public LiveRoom getLiveRoom() {
        return liveRoom;
    }

    private static String key(String docId, String layer, int page) {
        return docId + "|" + layer + "|" + page;
    }

    private LinkedHashMap<String, LPShapeModel> page(String docId, String layer, int page) {
        Map<String, LinkedHashMap<String, LPShapeModel>> shapes = liveRoom.getLocalRoom().shapes;
        LinkedHashMap<String, LPShapeModel> map = shapes.get(key(docId, layer, page));
        if (map == null) {
            map = new LinkedHashMap<>();
            shapes.put(key(docId, layer, page), map);
        }
        return map;
    }

    /** The other members' whiteboards get it (this one drew it already). */
    private void relay(Consumer<ShapeDispatcher> call) {
        for (ShapeVM vm : liveRoom.getLocalRoom().shapeVMs) {
            if (vm.liveRoom != liveRoom && vm.dispatcher != null) call.accept(vm.dispatcher);
        }
    }

    /** Answers this whiteboard with the stored shapes of the page (layer "all" = each layer of the window). */
    public void requestPageAllShape(String windowId, int page, String layer, boolean isSmallBlackboard) {
        if ("all".equals(layer)) {
            for (Map.Entry<String, LinkedHashMap<String, LPShapeModel>> e : liveRoom.getLocalRoom().shapes.entrySet()) {
                String[] k = e.getKey().split("\\|");
                if (k.length == 3 && k[0].equals(windowId) && k[2].equals(String.valueOf(page))) {
                    dispatcher.setAllShapes(windowId, k[1], page, new ArrayList<>(e.getValue().values()));
                }
            }
            return;
        }
        dispatcher.setAllShapes(windowId, layer, page, new ArrayList<>(page(windowId, layer, page).values()));
    }

    public void requestShapeAdd(LPResRoomShapeSingleModel model, boolean hasAppend, boolean isSmallBlackboard) {
        if (model.shape == null) return;
        page(model.docId, model.layer, model.page).put(model.shape.id, model.shape);
        relay(d -> d.addShape(model.docId, model.layer, model.page, model.shape));
    }

    public void requestShapeAppend(LPResRoomShapeSingleModel model, boolean isSmallBlackboard) {
        if (model.shape == null) return;
        LinkedHashMap<String, LPShapeModel> shapes = page(model.docId, model.layer, model.page);
        LPShapeModel stored = shapes.get(model.shape.id);
        if (stored == null) {
            shapes.put(model.shape.id, model.shape);
        } else {
            int from = Math.min(stored.points.size(), Math.max(0, model.shape.index * 2));
            stored.points = new ArrayList<>(stored.points.subList(0, from));
            stored.points.addAll(model.shape.points);
            stored.isEnd = model.shape.isEnd;
        }
        relay(d -> d.appendShape(model.docId, model.layer, model.page, model.shape));
    }

    public void requestShapeUpdate(LPResRoomShapeMultipleModel model, boolean isSmallBlackboard) {
        if (model.shapeList == null) return;
        LinkedHashMap<String, LPShapeModel> shapes = page(model.docId, model.layer, model.page);
        for (LPShapeModel shape : model.shapeList) shapes.put(shape.id, shape);
        relay(d -> d.updateShapes(model.docId, model.layer, model.page, model.shapeList));
    }

    /** A laser pointer passes: shown, never stored. */
    public void requestShapeLaserUpdate(LPResRoomShapeSingleModel model, boolean isSmallBlackboard) {
        relay(d -> d.showLaser(model.docId, model.layer, model.page, model.shape));
    }

    /** shapeId: ids joined by ","; empty erases the page. */
    public void eraseShape(LPResRoomShapeDelModel model, boolean isSmallBlackboard) {
        if (TextUtils.isEmpty(model.shapeId)) {
            eraseAllShape(model, isSmallBlackboard);
            return;
        }
        page(model.docId, model.layer, model.page).keySet().removeAll(Arrays.asList(model.shapeId.split(",")));
        relay(d -> d.removeShapes(model.docId, model.layer, model.page, model.shapeId));
    }

    public void eraseAllShape(LPResRoomShapeDelModel model, boolean isSmallBlackboard) {
        page(model.docId, model.layer, model.page).clear();
        relay(d -> d.clearShapes(model.docId, model.layer, model.page));
    }
}
