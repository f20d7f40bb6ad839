/*
 * Stand-in for the uni-app runtime's UniModule, the base class of a native module that the
 * runtime creates and whose @UniJSMethod methods JavaScript calls. The runtime is a host program
 * that can't run here; UniBookBoxAPI uses nothing of this class but its type.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
}
