/*
 * Receiver that xxhhApp offers each image source from its ImageLoader, newest listener first.
 */
package com.rensavan.joke.intf;

import com.rensavan.joke.base.ImageLoader;

public interface IResLoadedListener {
	/**
	 * 根据返回的boolean值决定是否继续分发消息，返回true时停止分发
	 */
	boolean catchToDispose(ImageLoader.ImageSource s);
}
