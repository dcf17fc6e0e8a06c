/*
 * Shows one image scaled to fit the region while keeping its aspect ratio, with the single
 * ImageView centred. The image is fixed, bound to a property, or taken from a node snapshot. On
 * each layout JFXImage.applyBestFit sizes the view for the current width and height.
 */
package com.evrenix.jfx.node;

import com.evrenix.jfx.image.JFXImage;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;

import org.apache.log4j.Logger;

/**
 * Wrap an Image in a region such that it scales appropriately
 */
public final class ImageBestFitRegion extends Region {
  private static final Logger lg = Logger.getLogger(ImageBestFitRegion.class);
  /** Allocate once. */
  private final ImageView _imageView = new ImageView();

  /**
   * Shared setup; the public constructors only differ in how the image is supplied.
   */
  private ImageBestFitRegion() {
    _imageView.setPreserveRatio(true);
    getChildren().add(_imageView);
  }

  public ImageBestFitRegion(ReadOnlyObjectProperty<Image> imgProp) {
    this();
    // While bound, calling setImage on the view from peekImageView throws, since JavaFX forbids
    // setting a bound property.
    _imageView.imageProperty().bind(imgProp);
  }
  public final ImageView peekImageView() {
    return _imageView;
  }

  public ImageBestFitRegion(Image image) {
    this();
    _imageView.setImage(image);
  }

  @Override
  protected void layoutChildren() {
    final double w = getWidth();
    final double h = getHeight();
    // Must precede layoutInArea so centring uses the fitted size.
    JFXImage.applyBestFit(_imageView, w, h);
    layoutInArea(_imageView, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);
  }

  public static ImageBestFitRegion wrap(Node node) {
    // A null target makes snapshot allocate a new image; it is captured once, so later changes to
    // the node are not shown.
    WritableImage image = node.snapshot(new SnapshotParameters(), null);
    return new ImageBestFitRegion(image);
  }
}
