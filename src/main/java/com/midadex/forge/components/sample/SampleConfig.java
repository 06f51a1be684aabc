/*
 * Configuration contract for the per-record log count that Sample implements.
 */
package com.midadex.forge.components.sample;

import com.midadex.forge.base.ComponentConfig;

public interface SampleConfig extends ComponentConfig {
	void setCount(int count);
	int getCount();
}
