/*
 * Declares an empty Glide app module with no custom configuration.
 */
package it.renvetia.abshare

import com.bumptech.glide.module.AppGlideModule

class CustomerGlideModule : AppGlideModule()
