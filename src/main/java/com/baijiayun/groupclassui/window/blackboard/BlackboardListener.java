/*
 * Callback contract for a blackboard host: it supplies the blackboard window, takes the current
 * pen's drawing settings, and scrolls to a vertical position.
 */
package com.baijiayun.groupclassui.window.blackboard;

import com.baijiayun.groupclassui.container.ShapePaint;

public interface BlackboardListener {
    /**
     * 获取BlackImageWindow类
     *
     * @return 黑板类
     */
    BlackImageWindow getBlackImageWindow();

    /**
     * 设置当前的笔的绘图信息的容器
     *
     * @param shapePaint 当前的绘图信息
     */
    void setShapePaint(ShapePaint shapePaint);

    void scrollTo(float y);
}
