/*
 * Empty base contract that ApplyVipView extends.
 */
package com.welmetra.screenplay.mvp.view;

public interface BaseView {
}
