package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in for the game's buffer builder: collects vertices (position through the matrix, then UV). */
public class class_287 {
    private final List<float[]> vertices = new ArrayList<>();

    public class_287 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f p = matrix.transformPosition(x, y, z, new Vector3f());
        // Drops the transformed z, unlike the game's builder, which stores it with each vertex.
        vertices.add(new float[] {p.x, p.y, 0f, 0f});
        return this;
    }

    public class_287 method_22913(float u, float v) {
        float[] last = vertices.get(vertices.size() - 1);
        last[2] = u;
        last[3] = v;
        return this;
    }

    public class_9801 method_60800() {
        return new class_9801(List.copyOf(vertices));
    }
}
