#include tint_ps.glsl
