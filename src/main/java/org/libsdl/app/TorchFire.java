/*
 * Animates two blue torch flames over the menu artwork using one runtime shader that also samples
 * that artwork, so it can dim cyan pixels under the flame. The constructor binds the artwork as
 * the shader's scene input, in 1672x941 art-pixel coordinates. draw sets the shared time uniform
 * once per frame and calls drawOne for each torch. drawOne sets that torch's anchor and seed just
 * before filling its rectangle, because both torches reuse the same shader and paint.
 */
package org.libsdl.app;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RuntimeShader;
import android.graphics.Shader;

/** The lit flame of each visible menu torch, drawn with an AGSL shader
 *  (pale-cyan core, deep-blue tip) over the artwork scaled to 1672x941 art
 *  pixels. Cyan pixels already in the artwork inside the flame area are
 *  dimmed before the flame is blended on top. */
final class TorchFire
{
    // Flame shader: noise-driven body, rising wisps and a soft halo around the anchor.
    private static final String SOURCE =
        "uniform shader scene; uniform float time; uniform float2 anchor; uniform float seed;\n" +
        "float hash(float2 p) { return fract(sin(dot(p,float2(127.1,311.7)))*43758.5453); }\n" +
        "float noise(float2 p) { float2 i=floor(p), f=fract(p); f=f*f*(3.0-2.0*f); return mix(mix(hash(i),hash(i+float2(1,0)),f.x),mix(hash(i+float2(0,1)),hash(i+float2(1,1)),f.x),f.y); }\n" +
        "float fbm(float2 p) { return .57*noise(p)+.28*noise(p*2.03+7.0)+.15*noise(p*4.07+19.0); }\n" +
        "half4 main(float2 pixel) {\n" +
        " half4 original=scene.eval(pixel); float2 q=float2((pixel.x-anchor.x)/29.0,(anchor.y-pixel.y)/66.0);\n" +
        " float y=q.y; float edge=(1.0-smoothstep(.93,1.23,abs(q.x)))*smoothstep(-.02,.06,y)*(1.0-smoothstep(.93,1.22,y));\n" +
        " float cyan=smoothstep(.06,.25,original.b-original.r)*smoothstep(.15,.55,original.g);\n" +
        " half3 bg=original.rgb*(1.0-.88*cyan*edge);\n" +
        " float clock=time+seed; float n=fbm(float2(q.x*3.6+seed,y*4.2-clock*2.9));\n" +
        " float curl=(noise(float2(y*4.5-clock*1.6,seed+8.0))-.5)*(.15+y*.48);\n" +
        " float width=.47*pow(max(0.0,1.0-y),.72);\n" +
        " float field=width-abs(q.x+curl)+(n-.48)*(.13+y*.38);\n" +
        " float body=smoothstep(-.07,.10,field)*smoothstep(-.02,.06,y)*(1.0-smoothstep(.90,1.15,y));\n" +
        " float core=smoothstep(.08,.30,field)*(1.0-smoothstep(.15,.68,y));\n" +
        " float wisps=0.0;\n" +
        " for(int i=0;i<4;i++) { float f=float(i); float age=fract(clock*(.65+f*.07)+f*.27); float py=.20+age*.86; float px=sin(f*4.1+age*6.0+seed)*(.10+age*.17); float2 d=float2((q.x-px)/(.075*(1.0-age)+.015),(y-py)/(.13*(1.0-age)+.025)); wisps+=exp(-dot(d,d)*2.0)*sin(age*3.14159)*.75; }\n" +
        " float intensity=clamp(body+wisps,0.0,1.0);\n" +
        " half3 fire=mix(half3(.03,.40,1.0),half3(.13,.86,1.0),smoothstep(.10,.85,intensity)); fire=mix(fire,half3(.80,1.0,1.0),core);\n" +
        " float halo=exp(-q.x*q.x*2.7-(y-.35)*(y-.35)*3.0)*.13*(.8+.2*n)*edge;\n" +
        " half3 result=mix(bg,fire,intensity*.95)+half3(.0,.45,.75)*halo;\n" +
        " return half4(mix(original.rgb,result,edge),original.a); }";

    private final RuntimeShader shader;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    TorchFire(Bitmap artwork)
    {
        // The scale makes shader coordinates art pixels: for an 836-wide bitmap the x scale is
        // 1672 / 836 = 2, so shader x 1067 samples bitmap x 533.5. CLAMP repeats edge pixels for
        // samples outside the bitmap.
        shader = new RuntimeShader(SOURCE);
        BitmapShader scene = new BitmapShader(artwork, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setScale(1672f / artwork.getWidth(), 941f / artwork.getHeight());
        scene.setLocalMatrix(m);
        shader.setInputShader("scene", scene);
        paint.setShader(shader);
    }

    /** Left torch, then right torch, each shifted horizontally by its own offset. */
    void draw(Canvas canvas, float time, float leftShiftPx, float rightShiftPx)
    {
        // The seed is added to the clock and the noise inputs in the shader, so the two torches
        // share this time yet do not flicker in step.
        shader.setFloatUniform("time", time);
        canvas.save();
        // The translation moves the rectangle and the shader's coordinate space together, so the
        // anchor and the sampled artwork stay in unshifted art pixels.
        canvas.translate(leftShiftPx, 0f);
        drawOne(canvas, 1067f, 620f, 0f);
        canvas.restore();
        canvas.save();
        canvas.translate(rightShiftPx, 0f);
        drawOne(canvas, 1436f, 639f, 7.3f);
        canvas.restore();
    }

    private void drawOne(Canvas canvas, float cx, float tipY, float seed)
    {
        shader.setFloatUniform("anchor", cx, tipY);
        shader.setFloatUniform("seed", seed);
        // Outside roughly |x - cx| < 35.7 (1.23 * 29), and from about 1.3 px below tipY to 80.5 px
        // above it (1.22 * 66), the shader returns the artwork unchanged. This 76 by 86 rectangle
        // therefore covers the whole visible flame.
        canvas.drawRect(cx - 38f, tipY - 84f, cx + 38f, tipY + 2f, paint);
    }
}
