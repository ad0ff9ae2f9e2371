package tapp.pasajero.Clases;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide v4 uses a generated API to integrate. In order to get that generated API, you must have
 * at least one annotated AppGlideModule class.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
