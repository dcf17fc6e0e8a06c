/*
 * Shows an HTML string in a JavaFX WebView inside a popup stage, with an optional 50-pixel image
 * on the left and an OK button that closes it. Constructors load the content, and setters adjust
 * title, size and owner. Each call to show or showdAndWait builds a new stage, which stays on top
 * and becomes application-modal when an owner is set.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.elements;

import com.evrenix.jfx.JFXCommon;
import com.calsatro.d20.JFXLAF;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class WebViewWindow {
   protected Stage stage;
   /**
    * Default size of the scene; a change takes effect only at the next show.
    */
   protected Integer width = 400;

   protected Integer height = 250;

   private Button ok;

   private WebView content = new WebView();

   private Window owner;

   private String title;

   private ImageView imageView;

   /**
    * Loads no content; text has to be loaded through getWebView.
    */
   public WebViewWindow(Window owner) {
      this();
      this.owner = owner;
   }

   public WebViewWindow(String text) {
      this.content.getEngine().loadContent(text);
      // The context menu is off unless the three-argument constructor turns it on.
      this.content.setContextMenuEnabled(false);

   }

   public WebViewWindow(String text, Image image) {
      this(text);
      // With a null image no image view is made, and the left area of the pane stays empty.
      if(image!=null) {
         initImageView(image);
      }
   }

   /**
    * As (text, image), with the page's context menu (copy, reload) on or off.
    */
   public WebViewWindow(String text, Image image, boolean contextMenuEnabled) {
      this(text, image);
      this.content.setContextMenuEnabled(contextMenuEnabled);
   }

   private void initImageView(Image image) {
      imageView = new ImageView(image);
      imageView.minHeight(50);
      imageView.minWidth(50);
      imageView.maxHeight(50);
      imageView.minWidth(50);
      imageView.setFitHeight(50);
      // The fit size scales the image to 50 by 50 pixels.
      imageView.setFitWidth(50);
   }

   public WebViewWindow() {

   }
   public WebView getWebView() {
      return this.content;
   }

   public Integer getHeight() {
      return height;
   }

   public void setHeight(Integer height) {
      this.height = height;
   }

   public Integer getWidth() {
      return width;
   }

   public void setWidth(Integer width) {
      this.width = width;
   }

   public Stage getStage() {
      return stage;
   }

   public void setStage(Stage stage) {
      this.stage = stage;
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public Window getOwner() {
      return owner;
   }

   public void setOwner(Window owner) {
      this.owner = owner;
   }


   /**
    * Blocks until the window is closed.
    */
   public void showdAndWait() {
      build();
      stage.showAndWait();
   }

   public void show() {
      build();
      stage.show();
   }

   private void build() {
      // A new stage is created on every call, so getStage returns the one from the latest show.
      stage = new Stage();
      stage.setAlwaysOnTop(true);
      if(owner!=null) {
         stage.initOwner(owner);
         stage.initModality(Modality.APPLICATION_MODAL);
      }
      ok = JFXLAF.Bttn.Sty.ok();
      // The button shows blank text, so its look comes from the OK style.
      ok.setText("      ");
      ok.setMinWidth(15);

      ok.setOnAction(event -> {
         stage.close();
      });

      BorderPane pane = JFXLAF.Pn.borderPane();
      FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(this.ok);
      pane.setCenter(this.content);
      pane.setLeft(this.imageView);
      pane.setBottom(buttonsPane);

      Scene scene = new Scene(pane, width, height);
      // The bundled stylesheet is added first and the look-and-feel CSS after it.
      scene.getStylesheets().add(
            WebViewWindow.class.getClassLoader().getResource("resources/jfx_css/vworkflows.css").toExternalForm());
      JFXCommon.loadCSS(scene, JFXLAF.peekCSS());
      // Applies the title as it stands; it is null unless setTitle was called.
      stage.setTitle(this.title);
      stage.setScene(scene);
   }

}
