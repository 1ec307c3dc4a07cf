/*
 * Intercepts each payload passed to method_11152 on class_634, reads its bytes reflectively, hands
 * display or test channel payloads to PluginChannelHandler and cancels their original handling.
 */
package org.talmevan.animatedframes.mixin;

import net.minecraft.class_2960;
import net.minecraft.class_634;
import net.minecraft.class_8710;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.talmevan.animatedframes.PluginChannelHandler;

@Mixin(class_634.class)
public class MixinClientPacketListener {

	@Inject(method = "method_11152(Lnet/minecraft/class_8710;)V", at = @At("HEAD"), cancellable = true)
	private void animatedframes$handlePluginPayload(class_8710 payload, CallbackInfo ci) {
		class_2960 id = payload.method_56479().comp_2242();
		// Payloads on any other channel return without cancelling, so the original method body
		// still runs for them.
		if (!PluginChannelHandler.DISPLAY_CHANNEL.equals(id) && !PluginChannelHandler.TEST_CHANNEL.equals(id)) {
			return;
		}

		byte[] data = animatedframes$readPayloadData(payload);
		if (data != null) {
			if (PluginChannelHandler.DISPLAY_CHANNEL.equals(id)) {
				PluginChannelHandler.handleDisplayData(data);
			} else {
				PluginChannelHandler.handleTestData(data);
			}
			// Cancelling at HEAD skips the rest of method_11152 for this payload.
			ci.cancel();
		}
	}

	// The payload type is not known at compile time, so its "data" accessor is looked up reflectively.
	private static byte[] animatedframes$readPayloadData(class_8710 payload) {
		try {
			// getMethod only finds a public no-argument "data" method; if none exists, the
			// exception is caught and null is returned.
			Object value = payload.getClass().getMethod("data").invoke(payload);
			// Any non-byte[] result, including null, yields null, which leaves the payload
			// uncancelled.
			return value instanceof byte[] bytes ? bytes : null;
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

}
