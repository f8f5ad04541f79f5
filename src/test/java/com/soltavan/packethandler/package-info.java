/**
 * Real drawing, so that the start's picture shows the screen; one graphics mode for the whole
 * package keeps one Robolectric sandbox.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.soltavan.packethandler;

import org.robolectric.annotation.GraphicsMode;
