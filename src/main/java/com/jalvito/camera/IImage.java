package com.jalvito.camera;

/**
 * One image of an IImageList.
 */
public interface IImage {
}
