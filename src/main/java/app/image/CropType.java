/*
 * Crop modes; ImageCrop resolves the automatic ones into concrete modes per bitmap.
 */
package app.image;

public enum CropType
{
	NONE, 
	AUTO,
	HALF,
	FIT_WIDTH,
	FIT_HEIGHT,
	HALF_VERT,
	AUTO_ROTATE_LEFT, 
	AUTO_ROTATE_RIGHT,
	AUTO_2,  // fit_height
}
