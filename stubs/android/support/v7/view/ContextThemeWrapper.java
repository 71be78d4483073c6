package android.support.v7.view;

import android.content.Context;
import android.content.res.Resources;

/**
 * Stand-in for appcompat-v7's ContextThemeWrapper (appcompat is not in the build). Glide 4.9 names
 * it when it loads a resource drawable; without the class its DrawableDecoderCompat fails to load,
 * with it Glide finds AppCompatResources missing and falls back to the framework.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, 0);
    }
}
