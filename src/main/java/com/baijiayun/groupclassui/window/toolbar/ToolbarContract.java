/*
 * Declares the toolbar presenter's whiteboard and classroom actions (selection, freehand, shape,
 * laser, text, image, erase, documents, teaching aids and groups) and an empty view contract.
 */
package com.baijiayun.groupclassui.window.toolbar;

import com.baijiayun.groupclassui.base.BaseGroupPresenter;
import com.baijiayun.livebase.base.BaseView;

import java.util.List;

public class ToolbarContract {
    interface ToolbarPresenter extends BaseGroupPresenter {
        /**
         * 开启选择模式
         */
        void selectMode(boolean isOpen);

        /**
         * 手绘模式
         */
        void lineDrawMode(List<Object> args);

        /**
         * 图形模式
         */
        void graphDrawMode();

        /**
         * 激光笔
         */
        void laserDrawMode();

        /**
         * 文字编辑
         */
        void wordEditMode();

        /**
         * 发送图片
         */
        void sendImageShape(String imagePath);

        /**
         * 删除图形
         */
        void eraseShape();

        /**
         * 文档管理
         */
        void documentManage();

        /**
         * 教具操作
         */
        void teachingAid();

        /**
         * 群组管理
         */
        void groupManage();

    }

    /**
     * The view is typed on the general BaseGroupPresenter rather than ToolbarPresenter, so any
     * group presenter can be bound to it.
     */
    interface ToolbarView extends BaseView<BaseGroupPresenter> {
    }
}
