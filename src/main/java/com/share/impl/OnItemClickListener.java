/*
 * Receives the clicked View and its integer position.
 */
package com.share.impl;

import android.view.View;

/**
 * 文件列表中的点击
 */

public interface OnItemClickListener {

    void onItemClick(View v, int position);
}
