// Stand-in for the SDK's ViewHolder: the row view of a BaseAdapter, kept in the view's tag.
package com.baijiayun.liveuibase.base;

import android.view.View;

public class ViewHolder {
    private final View convertView;

    public ViewHolder(View convertView) {
        this.convertView = convertView;
        convertView.setTag(this);
    }

    public View getConvertView() {
        return convertView;
    }
}
