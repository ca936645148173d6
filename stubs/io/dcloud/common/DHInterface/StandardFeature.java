package io.dcloud.common.DHInterface;

/**
 * Stand-in for the uni-app runtime's base class of native plugins; the runtime calls a plugin's
 * public methods by name.
 */
public class StandardFeature {
}
