package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for the image loader's module interface: a module sets options on the builder.
 */
public interface a {
	void a(f_2 builder);
}
