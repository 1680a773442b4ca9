/*
 * A package-visible MediaProjection.Callback base, extended anonymously by ScreenShareSession.
 */
package ru.melnonor.agent;

import android.media.projection.MediaProjection;

abstract class ProjectionCallback extends MediaProjection.Callback {}
