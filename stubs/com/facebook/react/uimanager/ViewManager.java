// Stand-in for React Native's ViewManager: a native view type offered to the React side.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C extends ReactShadowNode> {}
