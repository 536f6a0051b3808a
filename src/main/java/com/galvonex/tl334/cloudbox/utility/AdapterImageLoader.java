package com.galvonex.tl334.cloudbox.utility;

/**
 * Type of ShareListActivity.imageLoader, a field the activity declares and never uses; the lists
 * load their images with the universal image loader.
 */
public class AdapterImageLoader {
}
