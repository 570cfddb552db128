// Stand-in for Minecraft's VertexConsumer.
package net.minecraft;

import org.joml.Vector3f;

public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    class_4588 method_39415(int argb);

    class_4588 method_22913(float u, float v);

    class_4588 method_22922(int overlay);

    class_4588 method_60803(int light);

    class_4588 method_22914(float x, float y, float z);

    default class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f position = pose.method_23761().transformPosition(x, y, z, new Vector3f());
        return method_22912(position.x, position.y, position.z);
    }

    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f normal = pose.method_23762().transform(x, y, z, new Vector3f()).normalize();
        return method_22914(normal.x, normal.y, normal.z);
    }
}
