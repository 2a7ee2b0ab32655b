/*
 * JavaFX preloader that shows an undecorated 320 by 160 window with a start message and a progress
 * indicator until hide is called.
 */
package be.zenvitro;

import javafx.application.Preloader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Small start-up window, shown while the browser initialises.
 */
public class UPSPreloader extends Preloader {

    /**
     * Static so that hide can close the window without a reference to the preloader instance; it
     * stays null until start has run, which hide checks.
     */
    private static Stage stage;

    @Override
    public void start(Stage primaryStage) {
        stage = primaryStage;
        VBox box = new VBox(10, new Label("UiTPas beheerdersapplicatie wordt gestart..."), new ProgressIndicator());
        box.setAlignment(Pos.CENTER);
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setScene(new Scene(box, 320, 160));
        primaryStage.show();
    }

    /**
     * Touches the stage, so it must run on the JavaFX application thread.
     */
    public static void hide() {
        if (stage != null) {
            stage.hide();
        }
    }
}
