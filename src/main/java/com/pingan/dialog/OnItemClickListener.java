package com.pingan.dialog;

public interface OnItemClickListener {
    /**
     * @param o        点击所在的 AlertView
     * @param position 按钮位置，取消按钮为 -1
     */
    void onItemClick(Object o, int position);
}
