package net.fabricmc.api;

/** Stand-in for Fabric's "server" entrypoint type. */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
