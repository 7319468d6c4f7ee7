/*
 * Contract for a per-UI event hub and key-value store. It has subjects for EventKey and EventCode
 * events, a store of objects with type-filtered getters, and the live room that the UI works on.
 */
package com.baijiayun.groupclassui.global;

import com.baijiayun.livecore.context.LiveRoom;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Event 对象存取：避免模块间通知使用静态变量
 */
public interface IRouter {

    /**
     * 获取或者创建一个 BehaviorSubject
     */
    <T> BehaviorSubject<T> getSubjectByKey(EventKey key);

    /**
     * 获取或者创建一个 PublishSubject
     */
    <T> PublishSubject<T> getPublishSubjectByKey(EventCode key);

    /**
     * 获取存储区的值
     *
     * @param <T> 任意对象或者基础类型
     */
    <T> T getValueByKey(EventKey key, Class<T> targetClass);

    /**
     * @param t 默认值
     */
    <T> T getValueByKey(EventKey key, Class<T> targetClass, T t);

    <K, V> Map<K, V> getMapValueByKey(EventKey eventKey, Class<K> keyClass, Class<V> valueClass);

    /**
     * 取出存储的集合，逐个元素转型，转型失败的元素被丢弃
     *
     * @param key         存储区的键
     * @param targetClass 转型后的目标类
     * @param <T>         最终输出集合里面装的元素
     * @return 结果
     */
    <T> List<T> getListByKey(EventKey key, Class<T> targetClass);

    /**
     * 同上
     *
     * @return 结果
     */
    <T> Set<T> getSetByKey(EventKey key, Class<T> targetClass);

    <T> ConcurrentLinkedQueue<T> getQueueByKey(EventKey key, Class<T> targetClass);

    /**
     * Writes into the plain store that the getValueByKey, map, list, set and queue getters read.
     * It does not emit on the subject with the same key.
     */
    void setObjectByKey(EventKey key, Object object);

    <T> T getSubjectValueByKey(EventKey key, Class<T> targetClass);

    /**
     * 带默认值的取值方式
     */
    <T> T getSubjectValueByKey(EventKey key, Class<T> targetClass, T defValue);

    LiveRoom getLiveRoom();

    /**
     * Replaces the room that getLiveRoom hands out to every component sharing this router.
     */
    void setLiveRoom(LiveRoom liveRoom);
}
