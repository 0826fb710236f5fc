// Passes the full-screen quad of drawShaderScene through; waves.glsl draws on it.
uniform mat4 transformMatrix;

attribute vec4 position;

void main() {
	gl_Position = transformMatrix * position;
}
