/*
 * Holds a typed view, open to subclasses, and a private Android context, both set by the
 * constructor.
 */
package br.com.alviro.recognition.recognition.baseMvp;

import android.content.Context;

public class BasePresenter<T extends BaseView> {

    private Context context;

    protected T view;

    public BasePresenter(T view, Context context) {
        this.context = context;
        this.view = view;
    }

}
