package com.midadex.forge.base;

/** Public interface to the configuration of a {@link Filter}. */
public interface FilterConfig extends ComponentConfig {
}
