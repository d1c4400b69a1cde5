/*
 * Stand-in for uni-app's container component, the parent that a component is created in.
 */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
