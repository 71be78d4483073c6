package com.welmetra.screenplay.mvp.presenter;

import com.welmetra.screenplay.mvp.view.BaseView;

/**
 * Holds the attached view; results for a detached view are dropped by the subclasses.
 */
public abstract class BasePresenter<V extends BaseView> {

    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    public V getView() {
        return view;
    }
}
