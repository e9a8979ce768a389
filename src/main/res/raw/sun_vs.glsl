attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform float u_float_angle;
varying vec2 v_texcoord_0;
varying vec2 v_texcoord_1;
void main() {
	gl_Position = u_mtx_modelviewproj * a_position;
	v_texcoord_0 = a_texcoord_0;
	float c = cos(u_float_angle);
	float s = sin(u_float_angle);
	vec2 t = a_texcoord_0 - 0.5;
	v_texcoord_1 = vec2(c * t.x - s * t.y, s * t.x + c * t.y) + 0.5;
}
