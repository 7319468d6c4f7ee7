/*
 * Checks the event router's keyed state on its own: one cached subject per key, typed reads of
 * subject values and of stored objects, and which subjects survive clear(). JUnit 4 creates a new
 * instance of the test class for every test method, so each test gets its own router and no stored
 * values carry over.
 */
package com.baijiayun.groupclassui.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.subjects.BehaviorSubject;

public class RouterImplTest {

    /**
     * The constructor argument is null; these tests use only keyed lookups and storage.
     */
    private final RouterImpl router = new RouterImpl(null);

    @Test
    public void eachKeyKeepsOneSubjectThatReplaysItsLastValue() {
        // Asking twice for one key must return the same subject instance, while different keys and
        // different publish-subject codes must get different instances.
        BehaviorSubject<String> subject = router.getSubjectByKey(EventKey.ReminderMessage);
        assertSame(subject, router.getSubjectByKey(EventKey.ReminderMessage));
        assertNotSame(subject, router.getSubjectByKey(EventKey.ReminderErrorMessage));
        assertNotSame(router.getPublishSubjectByKey(EventCode.AttachAudio), router.getPublishSubjectByKey(EventCode.AttachVideo));

        // A pushed value is returned only for a matching class, so asking for Integer gives null
        // rather than a cast failure. The three-argument form returns the given default, true
        // here, for DisplayChat, which this test never sets.
        subject.onNext("hello");
        assertEquals("hello", router.getSubjectValueByKey(EventKey.ReminderMessage, String.class));
        assertNull(router.getSubjectValueByKey(EventKey.ReminderMessage, Integer.class));
        assertEquals(Boolean.TRUE, router.getSubjectValueByKey(EventKey.DisplayChat, Boolean.class, true));
    }

    @Test
    public void storedValuesAreTypeCheckedAndCollectionsDropWrongElements() {
        // Plain objects are stored apart from subjects. Reading one with the wrong class gives
        // null, and an unset key such as UploadPPTPath gives the supplied default "none".
        router.setObjectByKey(EventKey.FullScreenWidth, 300);
        assertEquals(Integer.valueOf(300), router.getValueByKey(EventKey.FullScreenWidth, Integer.class));
        assertNull(router.getValueByKey(EventKey.FullScreenWidth, String.class));
        assertEquals("none", router.getValueByKey(EventKey.UploadPPTPath, String.class, "none"));

        // The mixed list ["a", 1, "b"] read as Strings comes back as ["a", "b"] with the Integer
        // dropped. Read as a set, it comes back empty because the stored object is a list.
        router.setObjectByKey(EventKey.AllDocViewList, new ArrayList<Object>(Arrays.asList("a", 1, "b")));
        assertEquals(Arrays.asList("a", "b"), router.getListByKey(EventKey.AllDocViewList, String.class));
        assertTrue(router.getSetByKey(EventKey.AllDocViewList, String.class).isEmpty());

        // Only entries whose key and value are both Strings survive, so {"red"→"1", 2→"2"} becomes
        // the one-entry map {"red"→"1"}.
        Map<Object, Object> colors = new HashMap<>();
        colors.put("red", "1");
        colors.put(2, "2");
        router.setObjectByKey(EventKey.CachePaintColorMap, colors);
        Map<String, String> typed = router.getMapValueByKey(EventKey.CachePaintColorMap, String.class, String.class);
        assertEquals(1, typed.size());
        assertEquals("1", typed.get("red"));
    }

    @Test
    public void clearKeepsTheFourReminderAndDrawingSubjectsOnly() {
        // The subjects for the three reminder keys must be the same instances after clear().
        // DisplayChat must get a fresh subject, and the stored FullScreenWidth object must be
        // gone.
        BehaviorSubject<Object> kept = router.getSubjectByKey(EventKey.ReminderMessage);
        BehaviorSubject<Object> keptError = router.getSubjectByKey(EventKey.ReminderErrorMessage);
        BehaviorSubject<Object> keptPage = router.getSubjectByKey(EventKey.ReminderBlackboardPage);
        BehaviorSubject<Object> dropped = router.getSubjectByKey(EventKey.DisplayChat);
        router.setObjectByKey(EventKey.FullScreenWidth, 1);

        router.clear();

        assertSame(kept, router.getSubjectByKey(EventKey.ReminderMessage));
        assertSame(keptError, router.getSubjectByKey(EventKey.ReminderErrorMessage));
        assertSame(keptPage, router.getSubjectByKey(EventKey.ReminderBlackboardPage));
        assertNotSame(dropped, router.getSubjectByKey(EventKey.DisplayChat));
        assertNull(router.getValueByKey(EventKey.FullScreenWidth, Integer.class));
    }
}
