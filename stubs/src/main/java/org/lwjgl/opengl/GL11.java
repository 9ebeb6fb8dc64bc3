// Stand-in for LWJGL 2 (BraleLor test host): nothing is drawn; the matrix calls only move recorded text positions.
package org.lwjgl.opengl;

import java.util.ArrayDeque;
import java.util.Deque;

public class GL11 {
    private static float tx, ty, sx = 1F, sy = 1F;
    private static final Deque<float[]> STACK = new ArrayDeque<float[]>();

    public static void glPushMatrix() { STACK.push(new float[] {tx, ty, sx, sy}); }

    public static void glPopMatrix() {
        float[] top = STACK.isEmpty() ? new float[] {0F, 0F, 1F, 1F} : STACK.pop();
        tx = top[0]; ty = top[1]; sx = top[2]; sy = top[3];
    }

    public static void glTranslatef(float x, float y, float z) { tx += sx * x; ty += sy * y; }

    public static void glScalef(float x, float y, float z) { sx *= x; sy *= y; }

    /** Screen x of a drawn x under the current matrix. */
    public static float x(float x) { return tx + sx * x; }

    public static float y(float y) { return ty + sy * y; }

    public static void reset() { STACK.clear(); tx = 0F; ty = 0F; sx = 1F; sy = 1F; }
}
