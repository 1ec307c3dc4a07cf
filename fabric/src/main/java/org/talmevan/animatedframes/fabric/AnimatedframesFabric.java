/*
 * Forwards the Fabric common mod initialization straight to the shared Animatedframes.init() entry
 * point.
 */
package org.talmevan.animatedframes.fabric;

import net.fabricmc.api.ModInitializer;

import org.talmevan.animatedframes.Animatedframes;

public final class AnimatedframesFabric implements ModInitializer {
	@Override
	public void onInitialize() {
		Animatedframes.init();
	}
}
