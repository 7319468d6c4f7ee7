/*
 * Per-UI event hub and value store built on three HashMaps. One holds BehaviorSubjects created on
 * first request, which replay their latest value. One holds PublishSubjects keyed by EventCode.
 * The third holds plain objects set with setObjectByKey. Each store and subject-value getter
 * passes values through objParse, which drops wrongly typed values and elements instead of
 * throwing. release() quits the live room and empties all three maps; clear() keeps the room and a
 * few replayed subjects.
 */
package com.baijiayun.groupclassui.global;

import androidx.annotation.VisibleForTesting;

import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.liveuibase.widgets.toolbar.BaseGraphMenuWindow;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

//UI 内部事件通知EventBus
public class RouterImpl implements IRouter {

    //每个UI模块对应独立的LiveRoom实例
    RouterImpl(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
        routerMap = new HashMap<>();
        publishMap = new HashMap<>();
        routerStore = new HashMap<>();
    }

    /**
     * Filled only by getSubjectByKey, so every entry is a BehaviorSubject. getSubjectValueByKey
     * relies on this for its cast.
     */
    private HashMap<EventKey, Subject<?>> routerMap;
    private HashMap<EventCode, Subject<?>> publishMap;
    private HashMap<EventKey, Object> routerStore;

    private LiveRoom liveRoom;

    /**
     * 获取或者创建一个 BehaviorSubject
     */
    public <T> BehaviorSubject<T> getSubjectByKey(EventKey key) {
        // The cast is unchecked, and T is whatever the caller asks for. Code sending and receiving
        // on one key must agree on the payload type.
        BehaviorSubject<T> publishSubject = (BehaviorSubject<T>) routerMap.get(key);
        if (publishSubject == null) {
            // Created with no initial value, so subscribers receive nothing until the first
            // onNext. getValue() returns null until then.
            publishSubject = BehaviorSubject.create();
            routerMap.put(key, publishSubject);
        }
        return publishSubject;
    }

    /**
     * 获取或者创建一个 PublishSubject
     */
    public <T> PublishSubject<T> getPublishSubjectByKey(EventCode key) {
        PublishSubject<T> publishSubject = (PublishSubject<T>) publishMap.get(key);
        if (publishSubject == null) {
            publishSubject = PublishSubject.create();
            publishMap.put(key, publishSubject);
        }
        return publishSubject;
    }

    /**
     * @param <T> 任意对象或者基础类型
     */
    @Override
    public <T> T getValueByKey(EventKey key, Class<T> targetClass) {

        // Returns null both for a missing key and for a value of another type.
        return objParse(routerStore.get(key), targetClass);

    }

    /**
     * @param t 默认值
     */
    public <T> T getValueByKey(EventKey key, Class<T> targetClass, T t) {

        T rst = getValueByKey(key, targetClass);
        // A missing key, a stored null and a type mismatch all return the default t.
        return rst == null ? t : rst;

    }

    @Override
    public <K, V> Map<K, V> getMapValueByKey(EventKey eventKey, Class<K> keyClass, Class<V> valueClass) {

        Map tmpRst = getValueByKey(eventKey, Map.class);
        if (tmpRst != null) {
            Map<K, V> rst = new HashMap<K, V>();
            for (Object next : tmpRst.entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) next;
                K key = objParse(entry.getKey(), keyClass);
                V value = objParse(entry.getValue(), valueClass);
                // Entries whose key or value fails the type check are dropped. For example, a
                // stored {"a":1,"b":"x"} read as String to Integer gives {"a":1}. The result is a
                // new HashMap, so adding or removing entries does not touch the store.
                if (key != null && value != null) {
                    rst.put(key, value);
                }
            }
            return rst;
        }

        return new HashMap<K, V>();
    }

    /**
     * 取出存储的集合，逐个元素转型，转型失败的元素被丢弃
     *
     * @param key         存储区的键
     * @param targetClass 转型后的目标类
     * @param <T>         最终输出集合里面装的元素
     * @return 结果
     */
    @Override
    public <T> List<T> getListByKey(EventKey key, Class<T> targetClass) {
        @SuppressWarnings("unchecked")
        List<?> value = getValueByKey(key, ArrayList.class);
        if (value != null) {
            List<T> rst = new ArrayList<T>();
            for (Object tmp : value) {
                T target = objParse(tmp, targetClass);
                if (target != null) {
                    rst.add(target);
                }
            }
            return rst;
        }

        return new ArrayList<T>();
    }

    /**
     * 同上
     *
     * @return 结果
     */
    @Override
    public <T> Set<T> getSetByKey(EventKey key, Class<T> targetClass) {
        // Only a HashSet or subclass passes. Anything else gives an empty set.
        Set<?> value = getValueByKey(key, HashSet.class);
        if (value != null) {
            Set<T> rst = new HashSet<T>();
            for (Object tmp : value) {
                T target = objParse(tmp, targetClass);
                if (target != null) {
                    rst.add(target);
                }
            }
            return rst;
        }

        return new HashSet<T>();
    }

    private <T> T objParse(Object value, Class<T> targetClass) {
        try {
            // isInstance is false for null, so absent values come back as null here rather than
            // causing an error.
            if (!targetClass.isInstance(value)) {
                return null;
            }
            return targetClass.cast(value);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void setObjectByKey(EventKey key, Object object) {
        routerStore.put(key, object);
    }

    @Override
    public <T> ConcurrentLinkedQueue<T> getQueueByKey(EventKey key, Class<T> targetClass) {
        @SuppressWarnings("unchecked")
        ConcurrentLinkedQueue<?> value = getValueByKey(key, ConcurrentLinkedQueue.class);
        if (value != null) {
            ConcurrentLinkedQueue<T> rst = new ConcurrentLinkedQueue<T>();
            for (Object tmp : value) {
                T target = objParse(tmp, targetClass);
                if (target != null) {
                    rst.add(target);
                }
            }
            return rst;
        }

        return new ConcurrentLinkedQueue<T>();
    }

    @Override
    public <T> T getSubjectValueByKey(EventKey key, Class<T> targetClass) {
        // Unlike getSubjectByKey, this never creates a subject. It returns null for an unused key
        // and for a subject that has not emitted yet.
        Subject<?> subject = routerMap.get(key);
        if (subject == null) {
            return null;
        }
        BehaviorSubject<?> behaviorSubject = (BehaviorSubject<?>) subject;
        return objParse(behaviorSubject.getValue(), targetClass);
    }

    /**
     * 带默认值的取值方式
     */
    @Override
    public <T> T getSubjectValueByKey(EventKey key, Class<T> targetClass, T defValue) {

        T parseValue = getSubjectValueByKey(key, targetClass);
        return parseValue == null ? defValue : parseValue;

    }

    @Override
    public LiveRoom getLiveRoom() {
        return liveRoom;
    }

    @Override
    public void setLiveRoom(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    public void release() {
        if (liveRoom != null) {
            // After release, getSubjectByKey creates fresh subjects. Earlier subscribers stay on
            // the dropped subjects and stop receiving events sent under the same key.
            liveRoom.quitRoom();
            liveRoom = null;
        }
        routerMap.clear();
        publishMap.clear();
        routerStore.clear();
    }

    @VisibleForTesting
    public static void main(String[] args) {
    }

    public void clear() {
        routerStore.clear();
        publishMap.clear();
        // Removing through the iterator is what allows deleting entries during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<EventKey, Subject<?>>> iterator = routerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<EventKey, Subject<?>> next = iterator.next();
            if (next.getKey() != EventKey.ReminderMessage &&
                    next.getKey() != EventKey.ReminderErrorMessage &&
                    next.getKey() != EventKey.ReminderBlackboardPage &&
                    next.getKey() != EventKey.GraphDrawEnable) {
                iterator.remove();
            }
        }
        //标记当前图形笔需要重新初始化
        Object value = getSubjectByKey(EventKey.GraphDrawEnable).getValue();
        if (value instanceof BaseGraphMenuWindow.OnShapeChangeModel) {
            BaseGraphMenuWindow.OnShapeChangeModel onShapeChangeModel = (BaseGraphMenuWindow.OnShapeChangeModel) value;
            onShapeChangeModel.setInitDrawable(true);
        }
    }
}
