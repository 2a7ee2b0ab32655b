/*
 * Emulates card readers for testing, using cards listed in card-emulator.json under .uitpas in the
 * user home. Whether that file exists is checked once at class load, and isEnabled reports the
 * result. startDummyCardReader reads the file and opens a window. Each NFC card gets a button that
 * hands its chip number to the listener, and each eID card gets a toggle. getEidCallback then
 * turns the selected toggle's card into a readEid JavaScript call. It needs startDummyCardReader
 * to have run first, since that creates the toggle group.
 */
package be.zenvitro;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class DummyCardReader {

/**
 * Fixed at class load, so adding or removing the file later does not change isEnabled until
 * restart.
 */
private static final boolean USES_DUMMY_CARDS;
static {
    Path projectDirectory = Paths.get(System.getProperty("user.home"), ".uitpas");
    Path dummyCardsFile = Paths.get(projectDirectory.toString(), "card-emulator.json");
    USES_DUMMY_CARDS = Files.exists(dummyCardsFile);
}

    private CardReaderListener listener;

    /**
     * Keyed by label; when cards share a label only the last one is kept here, although each still
     * gets its own toggle.
     */
    private Map<String, JsonObject> eids = new HashMap<>();


    private ToggleGroup toggleGroup;

    public DummyCardReader(CardReaderListener listener) {
        this.listener = listener;
    }

    public static boolean isEnabled() {
        return USES_DUMMY_CARDS;
    }

    /**
     * Returns null when no toggle is selected. Otherwise every listed field must be a string in
     * the card object, and a missing one makes getString throw. The result has the form
     * readEid('a', 'b', ...) with eleven escaped arguments.
     */
    public String getEidCallback() {
        ToggleButton selectedToggleButton = (ToggleButton) toggleGroup.getSelectedToggle();
        if (selectedToggleButton == null) {
            return null;
        }

        JsonObject eidCard = eids.get(selectedToggleButton.getText());
        return "readEid('" +
            jsString(eidCard.getString("firstname")) + "', '" +
            jsString(eidCard.getString("lastname")) + "', '" +
            jsString(eidCard.getString("insz")) + "', '" +
            jsString(eidCard.getString("dob")) + "', '" +
            jsString(eidCard.getString("pob")) + "', '" +
            jsString(eidCard.getString("gender")) + "', '" +
            jsString(eidCard.getString("nationality")) + "', '" +
            jsString(eidCard.getString("street")) + "', '" +
            jsString(eidCard.getString("zip")) + "', '" +
            jsString(eidCard.getString("city")) + "', '" +
            jsString(eidCard.getString("picture")) + "')";
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String jsString(String value) {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added before a quote would be doubled too, giving it\\'s instead of it\'s for it's. Only
        // these two characters are changed.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void startDummyCardReader() {
        // open a new window with all the created cards
        try {
            Path projectDirectory = Paths.get(System.getProperty("user.home"), ".uitpas");
            Path dummyCardsFile = Paths.get(projectDirectory.toString(), "card-emulator.json");

            BufferedReader r = new BufferedReader(new FileReader(dummyCardsFile.toFile()));

            JsonObject configObj = Json.createReader(r).readObject();

            JsonArray nfcCards = configObj.getJsonArray("nfcCards");
            JsonArray eidCards = configObj.getJsonArray("eidCards");

            // Created anew on each call, so getEidCallback reads the toggles of the most recent
            // window.
            toggleGroup = new ToggleGroup();

            VBox secondaryLayout = new VBox(10);
            secondaryLayout.setPadding(new Insets(10, 50, 50, 50));
            secondaryLayout.getChildren().add(new Label("NFC cards"));

            // Both arrays must exist: getJsonArray gives null for a missing key, the loop then
            // throws, the catch below logs it, and no window opens.
            for (JsonValue card : nfcCards) {
                JsonObject nfcCard = (JsonObject) card;
                Button button = new Button();
                button.setText(nfcCard.getString("label"));
                button.setOnAction(event -> {
                    // Runs on the JavaFX thread when clicked and calls the listener directly with
                    // the chip number string.
                    listener.gotNfcCard(nfcCard.getString("chipNumber"));
                });
                secondaryLayout.getChildren().add(button);
            }

            secondaryLayout.getChildren().add(new Label("EID cards"));

            for (JsonValue card : eidCards) {
                JsonObject eidCard = (JsonObject) card;
                eids.put(eidCard.getString("label"), eidCard);
                ToggleButton button = new ToggleButton();
                button.setToggleGroup(toggleGroup);
                button.setText(eidCard.getString("label"));
                // Clicking an eID toggle only selects it and prints its chip number; the card data
                // is read later through getEidCallback.
                button.setOnAction(event -> {
                    System.out.println(eidCard.getString("chipNumber"));
                });
                secondaryLayout.getChildren().add(button);
            }
            Scene secondScene = new Scene(secondaryLayout, 250, 600);
            Stage newWindow = new Stage();
            newWindow.setTitle("Card Reader Emulator");
            newWindow.setScene(secondScene);

            newWindow.show();
        } catch (Exception ex) {
            System.out.println("PROBLEEM " + ex);
            ex.printStackTrace();
            Logger.getLogger(DummyCardReader.class.getName()).log(Level.SEVERE, "could not read dummy cards", ex);
        }
    }
}
