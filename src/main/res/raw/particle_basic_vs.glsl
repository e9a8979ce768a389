attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform float u_float_angle;
uniform vec3 u_vec3_translation;
uniform vec3 u_vec3_scale;
varying vec2 v_texcoord_0;
void main() {
	vec3 p = a_position.xyz * u_vec3_scale;
	float c = cos(u_float_angle);
	float s = sin(u_float_angle);
	p = vec3(c * p.x - s * p.z, p.y, s * p.x + c * p.z);
	gl_Position = u_mtx_modelviewproj * vec4(p + u_vec3_translation, 1.0);
	v_texcoord_0 = a_texcoord_0;
}
