package net.minecraft;

import java.util.List;

/** Stand-in for a built vertex buffer: each vertex is {x, y, u, v}. */
public record class_9801(List<float[]> vertices) {
}
