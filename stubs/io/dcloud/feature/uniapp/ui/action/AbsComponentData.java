/*
 * Stand-in for uni-app's component description, which the runtime hands to each component.
 */
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
