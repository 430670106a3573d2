// Stand-in for React Native's ReactShadowNode: the layout node of a native view.
package com.facebook.react.uimanager;

public interface ReactShadowNode<T extends ReactShadowNode> {}
