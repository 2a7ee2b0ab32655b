/*
 * Runs a JavaFX desktop window around one WebView that loads a counter web page, and connects that
 * page to local smart-card readers. The page asks for native actions by calling alert() with
 * command strings. The alert handler turns these into eID reads, diagnostic pages, external
 * browser launches or setup of the JS bridge. Results go back to the page through executeScript
 * calls to page functions such as readNfc, readEid, detectedEidReader and detectedNfcReader.
 * Reader events arrive through the CardReaderListener methods, either from a DummyCardReader or
 * from a CardReaderDetector on a daemon thread, chosen once in start.
 */
package be.zenvitro;

import static be.zenvitro.Constants.LOG;

import be.belgium.eid.eidlib.BeID;
import be.belgium.eid.objects.IDAddress;
import be.belgium.eid.objects.IDData;
import be.belgium.eid.objects.IDPhoto;

import com.sun.javafx.application.LauncherImpl;
import com.sun.javafx.webkit.WebConsoleListener;

import io.sentry.Sentry;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.concurrent.Worker.State;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class UitpasBalieBrowser extends Application implements CardReaderListener {

	/**
	 * Full-screen state; it starts false, and each F11 release flips it and passes it to the
	 * stage.
	 */
	private boolean enableFullScreen = false;
	/**
	 * Lowercase extensions, dot included, that the CANCELLED-load handler treats as files to save;
	 * assigned at the end of the static block.
	 */
	private static final List<String> DOWNLOADABLE_EXTENTIONS;
    
    /**
     * Turns the card's birth date into text for readEid(String), e.g. 5 March 1990 becomes
     * 05/03/1990.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Assigned in start before any reader source starts, because every listener callback goes
     * through it.
     */
    private WebEngine engine;
    
    /**
     * Only one of detector and dummyCardReader is set, depending on DummyCardReader.isEnabled() in
     * start; the other stays null. readEid and the SUCCEEDED branch test the same flag before
     * using either one.
     */
    private CardReaderDetector detector;
    private DummyCardReader dummyCardReader;
    
    /**
     * Taken from the named launch parameter start_url; null or empty means start loads its
     * built-in default page instead.
     */
    private String startUrl;
    
    /**
     * Captured near the end of start and shown by getVersionHTML.
     */
    private String userAgent;

    // WebEngine houdt een object van setMember slechts zwak vast
    private final JSBridge jsBridge = new JSBridge();

	static {
        // Makes java.net use the operating system's proxy settings; entries from the properties
        // file below are applied later and can override these keys.
        System.setProperty("java.net.useSystemProxies", "true");
        // Allows restricted headers such as Host or Connection to be set on HttpURLConnection
        // requests.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        // de HTTP/2-loader van WebView vraagt de Authenticator niet om proxy-authenticatie
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");

    	// If ~/.uitpas/uitpas.properties exists, every entry is copied into the system properties,
    	// e.g. http.proxyUser read by the Authenticator or sentry.dsn read in init. A load failure
    	// is reported on stderr, and then none of the entries are applied.
    	String userHome = System.getProperty("user.home");
        Path projectDirectory = Paths.get(userHome, ".uitpas");
        Path configurationFile = Paths.get(projectDirectory.toString(), "uitpas.properties");
        if(Files.exists(configurationFile)) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(configurationFile.toFile())) {
                props.load(in);
                props.entrySet().stream().forEach(entry -> System.setProperty(entry.getKey().toString(), entry.getValue().toString()));
                
            } catch (IOException e) {
                System.err.println("Failed to load system properties");
            }
        }

        // Answers proxy challenges only, reading protocol-prefixed properties; an https proxy
        // challenge reads https.proxyHost, https.proxyPort, https.proxyUser and
        // https.proxyPassword. Credentials are returned only when a user is set and the
        // challenging host and port match the configured ones; otherwise null means no
        // credentials.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() == RequestorType.PROXY) {
                    String prot = getRequestingProtocol().toLowerCase();
                    String host = System.getProperty(prot + ".proxyHost", "");
                    String port = System.getProperty(prot + ".proxyPort", "");
                    String user = System.getProperty(prot + ".proxyUser", "");
                    String password = System.getProperty(prot + ".proxyPassword", "");

                    // The port is parsed only after the user and host checks pass, so the port
                    // property must be numeric whenever a user is configured for a matching host.
                    if (user != null && !user.isEmpty() && getRequestingHost().toLowerCase().equals(host.toLowerCase())
                            && Integer.parseInt(port) == getRequestingPort()) {
                        return new PasswordAuthentication(user, password.toCharArray());
                    }
                }
                return null;
            }
        });

        DOWNLOADABLE_EXTENTIONS = Arrays.asList(".csv", ".zip", ".xls", ".xlsx", ".doc", ".docx", ".ppt", ".pptx", ".pdf");
    }
    
    public static void main(String[] args) {
    	// Launches through LauncherImpl so that UPSPreloader is shown while init runs; start hides
    	// it explicitly just before showing the stage.
    	LauncherImpl.launchApplication(UitpasBalieBrowser.class, UPSPreloader.class, args);
    }
    
    /**
     * Runs before start. It records start_url and initializes Sentry with the DSN from the
     * sentry.dsn property, defaulting to an empty string when that property is not set.
     */
    public void init() throws Exception {
    	Application.Parameters parameters = getParameters();
    	startUrl = parameters.getNamed().get("start_url");
    	
    	Sentry.init(options -> {
			options.setDsn(System.getProperty("sentry.dsn", ""));
		});
    	
    	// Attaches the app version and OS name to every event Sentry captures from this scope.
    	Sentry.configureScope(scope -> {
    	    scope.setContexts("app.version", System.getProperty("app.version"));
    	    scope.setContexts("os", System.getProperty("os.name"));
    	});
    	
    }

    /**
     * Redirects standard output and error to logging, sizes the window, builds the WebView and
     * wires the page commands, starts the card reader source, adds load-state handling and then
     * shows the stage. The reader source starts only after engine is assigned, because its
     * callbacks call engine.executeScript.
     */
    public void start(Stage primaryStage) throws IOException, CardException {
    	
    	LogManager logManager = LogManager.getLogManager();
        // reset removes the handlers of every logger configured so far, including the root console
        // handler.
        logManager.reset();
        
        PrintStream out = System.out;
        PrintStream err = System.err;
        
        Logger stdout = Logger.getLogger("be.uitpas.baliebrowser.stdout");
        stdout.addHandler(Constants.HANDLER);
        // Keeps records of the two stream loggers away from parent handlers, so they reach
        // Constants.HANDLER only.
        stdout.setUseParentHandlers(false);
        Logger stderr = Logger.getLogger("be.uitpas.baliebrowser.stderr");
        stderr.addHandler(Constants.HANDLER);
        stderr.setUseParentHandlers(false);


        // From here on, each System.out line becomes an INFO record and each System.err line a
        // SEVERE record, including printStackTrace output from the engine error handler below.
        System.setOut(new PrintStream(new LoggingOutputStream(stdout, Level.INFO), true));

        System.setErr(new PrintStream(new LoggingOutputStream(stderr, Level.SEVERE), true));


        String version = System.getProperty("app.version");
        // When app.version is not set, the title ends in "null".
        primaryStage.setTitle("UiTPas beheerdersapplicatie " + version);
        
	    Screen screen = Screen.getPrimary();
	    // Fills the visual bounds of the primary screen, which leave out areas such as a taskbar.
	    Rectangle2D bounds = screen.getVisualBounds();
	
	    primaryStage.setX(bounds.getMinX());
	    primaryStage.setY(bounds.getMinY());
	    primaryStage.setWidth(bounds.getWidth());
	    primaryStage.setHeight(bounds.getHeight());

        // icon.png is resolved relative to the be/zenvitro package on the classpath.
        primaryStage.getIcons().add(new Image(UitpasBalieBrowser.class.getResourceAsStream("icon.png")));

        // Reads the recognized reader names into BalieAppConfig, which getTerminalsHTML lists; the
        // same reader is reused for RELOADCONFIG.
        final BalieAppConfigReader configReader = new BalieAppConfigReader();
        configReader.readConfig();

        final WebView webView = new WebView();
        
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(), null);
        // Installed as the default handler before the first load, so the first page request and
        // later download copies already use the persistent store.
        CookieHandler.setDefault(cookieManager);

        engine = webView.getEngine();
        
        if (startUrl != null && !startUrl.isEmpty()) {
			engine.load(startUrl);
		} else {
        	engine.load("https://counter.example");
		}

        // Dispatches page commands sent with alert(). Null or unknown strings are ignored, so
        // ordinary page alerts show no dialog.
        engine.setOnAlert((WebEvent<String> systemEvent) -> {
        	if (systemEvent.getData() != null) {
        		if (systemEvent.getData().equals("READEID")) {
                    readEid();
        		} else if (systemEvent.getData().equals("START")) {
                    // Answers START by calling the page's readNfc with a fixed literal instead of
                    // a card id.
                    engine.executeScript("readNfc('\u00c3\u00aa\u00c3\u00ab\u00c3\u00a9');");
        		} else if (systemEvent.getData().startsWith("EXTERNAL:")) {
        			System.out.println("open "+systemEvent.getData().substring(9));
        			try {
                    	// Failures such as a malformed URI are logged and sent to Sentry, and the
                    	// current page stays loaded.
                    	Desktop.getDesktop().browse(new URI(systemEvent.getData().substring(9)));
        			} catch (Exception ex) {
        				Logger.getLogger(UitpasBalieBrowser.class.getName()).log(Level.SEVERE, "could not open " + systemEvent.getData(), ex);
                        Sentry.captureException(ex);
        			}
        		} else if (systemEvent.getData().equals("LISTTERMINALS")) {
                    // Replaces the current page with generated HTML; any state held by the page is
                    // lost.
                    engine.loadContent(getTerminalsHTML());
        		} else if (systemEvent.getData().equals("VERSIONINFO")) {
                    engine.loadContent(getVersionHTML());
        		} else if (systemEvent.getData().equals("SYSPROPS")) {
        			engine.load(getClass().getResource("/html/sysprops.html").toExternalForm());
        		} else if (systemEvent.getData().equals("INITBRIDGE")) {
                    // Exposes jsBridge as window.java, then passes the http and https proxy
                    // settings to initHttpData and initHttpsData. Each gets host, port, user and
                    // password as single-quoted strings, with empty strings for unset properties.
                    JSObject jsobj = (JSObject) engine.executeScript("window");
                    jsobj.setMember("java", jsBridge);
                    engine.executeScript("initHttpData('"+System.getProperty("http.proxyHost", "")+"', '"+System.getProperty("http.proxyPort", "")+"', '"+System.getProperty("http.proxyUser", "")+"', '"+System.getProperty("http.proxyPassword", "")+"');");
                    engine.executeScript("initHttpsData('"+System.getProperty("https.proxyHost", "")+"', '"+System.getProperty("https.proxyPort", "")+"', '"+System.getProperty("https.proxyUser", "")+"', '"+System.getProperty("https.proxyPassword", "")+"');");
        		} else if (systemEvent.getData().equals("RELOADCONFIG")) {
        			// Sent by the link at the bottom of the terminals page; it re-reads the
        			// configuration and renders that page again.
        			configReader.readConfig();
                    engine.loadContent(getTerminalsHTML());
        		}
        	}
        });
       
        // The stack trace goes to System.err, which now feeds the SEVERE logger.
        engine.setOnError(event -> event.getException().printStackTrace());

        // compromise om opstart in debug mode toe te laten
    	Rectangle r = new Rectangle(20, 20);
		// An invisible 20x20 hotspot in the top-left corner; a zero-opacity node still receives
		// mouse events, and a triple click loads the bundled debug page.
		r.setOpacity(0.0);
		r.setLayoutX(0);
		r.setLayoutY(0);
		r.setOnMousePressed(event -> {
			if (event.getClickCount() == 3) {
				engine.load(getClass().getResource("/html/debug.html").toExternalForm());
			}
		});
		r.setFocusTraversable(true);
		
		ProgressIndicator webpageLoadingIndicator = new ProgressIndicator();
        // The spinner is visible only while a load is running and follows that load's progress.
        webpageLoadingIndicator.visibleProperty().bind(engine.getLoadWorker().runningProperty());
        webpageLoadingIndicator.progressProperty().bind(engine.getLoadWorker().progressProperty());
        webpageLoadingIndicator.setPrefSize(75, 75);
        webpageLoadingIndicator.setMaxSize(75, 75);


		
        StackPane root = new StackPane();
        StackPane.setAlignment(r, Pos.TOP_LEFT);
        StackPane.setAlignment(webpageLoadingIndicator, Pos.TOP_RIGHT);
        // Child order stacks the hotspot and spinner above the WebView, so they get clicks in
        // their corners.
        root.getChildren().addAll(webView, r, webpageLoadingIndicator);

        Scene scene = new Scene(root, 1024, 600);
        primaryStage.setScene(scene);

        scene.setOnKeyReleased(new EventHandler<KeyEvent>() {
        	
			@Override
			public void handle(KeyEvent event) {
				// Only F11 reacts; every other key falls to the default branch and does nothing.
				switch (event.getCode()) {
					default:
						break;
					case F11:
						enableFullScreen = !enableFullScreen;
				    	primaryStage.setFullScreen(enableFullScreen);
						break;
				}
				
			}
		});
        
        // The daemon flag keeps the detector thread from holding the JVM open after the window
        // closes.
        if (DummyCardReader.isEnabled()) {
            dummyCardReader = new DummyCardReader(this);
            dummyCardReader.startDummyCardReader();
        } else {
            detector = new CardReaderDetector(this);
            Thread t = new Thread(detector);
            t.setDaemon(true);
            t.start();
        }
        
        Worker<?> worker = engine.getLoadWorker();
        worker.stateProperty().addListener((ObservableValue<? extends State> obs, State ov, State nv) -> {
        	if (nv == State.FAILED) {
        		// Any failed load is replaced by the bundled error page.
        		engine.load(getClass().getResource("/html/error.html").toExternalForm());
        	} else if (nv == State.CANCELLED) {
        		// kan zijn dat download gevraagd wordt
                String loc = engine.getLocation();
                int qpos = loc.indexOf("?");
                if(qpos > 0) {
                	loc = loc.substring(0, qpos);
                }
                int lastPointIndex = loc.lastIndexOf(".");
                // lastIndexOf runs over the whole URL, so a path without a dot picks up the host's
                // dot, e.g. ".be/export"; that value is not in the list and is ignored.
                if (lastPointIndex > 0) {
                    String ext = loc.substring(lastPointIndex).toLowerCase();
                    if (DOWNLOADABLE_EXTENTIONS.contains(ext)) {
                        int lastSlashIndex = loc.lastIndexOf("/");
                        String fileName = loc.substring(lastSlashIndex+1);

                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setInitialFileName(fileName);
                        fileChooser.setInitialDirectory(Paths.get(System.getProperty("user.home"), "Downloads").toFile());
                        fileChooser.setTitle("Bestand opslaan...");

                        // Returns null when the dialog is cancelled, and then nothing is saved.
                        File file = fileChooser.showSaveDialog(primaryStage);

                        if (file != null) {
                            try {
                                // The test is case-sensitive: "report" becomes "report.xlsx", but
                                // "report.XLSX" with ext ".xlsx" becomes "report.XLSX.xlsx".
                                if (!file.getName().endsWith(ext)) {
                                    file = new File(file.toPath() + ext);
                                }
                                System.out.println("Save file to " + file);
                                // Fetches the full original URL, query included, again through a
                                // plain URL stream using the default cookie handler, and
                                // overwrites any existing file. This runs on the FX thread, so the
                                // window waits until the copy ends.
                                Files.copy(new URL(engine.getLocation()).openStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            } catch (IOException ex) {
                            	System.out.println(ex.getMessage());
                                Sentry.captureException(ex);
                            }
                        }
                    }
                }

        	} else if (nv == State.SUCCEEDED) {
        		// After each successful load, the new page is told the reader state; dummy mode
        		// always reports both readers present.
        		if (DummyCardReader.isEnabled()) {
        			Platform.runLater(() -> detectedNfcReader(true));
                    Platform.runLater(() -> detectedEidReader(true));
        		} else {
        			detector.callbackIfDetected();
        		}
        	}
        });

        WebConsoleListener.setDefaultListener((WebView wv, String message, int lineNumber, String sourceId) -> {
            // Page console messages are logged at INFO with the page location and line.
            LOG.log(Level.INFO, "WebConsoleListener: " + message + "[" + wv.getEngine().getLocation() + ":" + lineNumber + "]");
        });
        userAgent = webView.getEngine().getUserAgent();
		Logger.getLogger(UitpasBalieBrowser.class.getName()).log(Level.INFO, "User-Agent: "+userAgent);

        UPSPreloader.hide();
        primaryStage.show();
    }

	@Override
	public void gotNfcCard(String id) {
		// Called from the reader's thread, so the script call is moved onto the FX thread, where
		// WebEngine has to be used.
		Platform.runLater(() -> {
            System.out.println("readNfc " + id);
			engine.executeScript("readNfc('" + id + "');");
		});
	}
	
	/**
	 * Runs on the worker thread started by readEid(). It connects to the named reader and reads
	 * identity data, address and photo, then calls the page's readEid with 11 quoted arguments:
	 * first name, name, national number, birth date, birth place, gender, nationality, street,
	 * zip, city and base64 photo. A null field appends as the text null. Any exception is logged
	 * and sent to Sentry, and the page then gets no callback.
	 */
	private void readEid(String readerName) {
        System.out.println("USING " + readerName + " AS EID READER");

		BeID beID = new BeID(readerName, false);
		try {
			beID.connect();
			IDData data = beID.getIDData();
			IDAddress address = beID.getIDAddress();
			
			String firstName = data.get1stFirstname();
            if (firstName != null) {
                // The replacement "\\\\'" is a backslash followed by a quote, so D'Hondt becomes
                // D\'Hondt and stays inside the single-quoted JS argument.
                firstName = firstName.replaceAll("'", "\\\\'");
            }
            
			String name = data.getName();
            if (name != null) {
                name = name.replaceAll("'", "\\\\'");
            }

            
			String dob = sdf.format(data.getBirthDate());

            
			String insz = data.getNationalNumber();

            
			String pob = data.getBirthPlace();
            if (pob != null) {
                pob = pob.replaceAll("'", "\\\\'");
            }

            
			String nationality = data.getNationality();
            if (nationality != null) {
                nationality = nationality.replaceAll("'", "\\\\'");
            }

            
			String gender = String.valueOf(data.getSex());

            
			String zip = address.getZipCode();
            if (zip != null) {
                zip = zip.replaceAll("'", "\\\\'");
            }

            
			String city = address.getMunicipality();
            if (city != null) {
                city = city.replaceAll("'", "\\\\'");
            }

            
			String street = address.getStreet();
            if (street != null) {
                street = street.replaceAll("'", "\\\\'");
            }

			IDPhoto photo = beID.getIDPhoto();
			// Stays an empty string when the card returns no photo or no photo bytes.
			String picBase64 = "";
			if(photo != null) {
				byte[] pic = photo.getPhoto();
				if(pic != null) {
					picBase64 = Base64.getEncoder().encodeToString(pic);
				}
			}

            StringBuilder params = new StringBuilder();
            params.append("'").append(firstName).append("',");
            params.append("'").append(name).append("',");
            params.append("'").append(insz).append("',");
            params.append("'").append(dob).append("',");
            params.append("'").append(pob).append("',");
            params.append("'").append(gender).append("',");
            params.append("'").append(nationality).append("',");
            params.append("'").append(street).append("',");
            params.append("'").append(zip).append("',");
            params.append("'").append(city).append("',");
            params.append("'").append(picBase64).append("'");
            
            final String paramsString = params.toString();

            // Moved to the FX thread, because this method runs on a worker thread.
            Platform.runLater(() -> {
                engine.executeScript("readEid(" + paramsString + ");");
            });

		} catch (Exception ex) {
		    LOG.log(Level.SEVERE, null, ex);
            Sentry.captureException(ex);
		}
	}


	/**
	 * Starts a new daemon thread for each READEID, so card I/O does not block the FX thread. In
	 * dummy mode it runs the prepared callback script, if any. Otherwise it asks the detector to
	 * choose an eID reader from the connected terminals, and nothing reaches the page when none is
	 * chosen.
	 */
	private void readEid() {
        final Thread thread = new Thread(() -> {
            if (DummyCardReader.isEnabled()) {
                String eidCallback = dummyCardReader.getEidCallback();
                if (eidCallback != null) {
                    Platform.runLater(() -> engine.executeScript(eidCallback));
                }
            } else {
                try {
                    List<CardTerminal> cardTerminals = BeID.getSmartCardReaders();
                    System.out.println("cardTerminals = " + cardTerminals);
                    Optional<CardTerminal> cardTerminal = detector.getPriorityEidReader(cardTerminals, true);
                    cardTerminal.ifPresent(t -> readEid(t.getName()));
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    Sentry.captureException(ex);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
	}

	@Override
	public void detectedEidReader(boolean present) {
		System.out.println("eid detected "+present);
		try {
			engine.executeScript("detectedEidReader("+present+");");
		} catch (JSException ex) {
			LOG.log(Level.WARNING, "Exception while calling javascript method: {0}", ex.getMessage());
            Sentry.captureException(ex);
		}
	}
	
	@Override
	public void detectedNfcReader(boolean present) {
		System.out.println("nfc detected "+present);
		try {
			engine.executeScript("detectedNfcReader("+present+");");
		} catch (JSException ex) {
			LOG.log(Level.WARNING, "Exception while calling javascript method: {0}", ex.getMessage());
            Sentry.captureException(ex);
		}
	}
	
	/**
	 * Lists the connected terminals from the default TerminalFactory, followed by the recognized
	 * NFC and EID names held in BalieAppConfig. Any exception while listing is shown on the page
	 * instead of the terminal list.
	 */
	private String getTerminalsHTML() {
		StringBuilder html = new StringBuilder("<html><body><h1>Aangesloten terminals</h1>");

		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			List<CardTerminal> terminals = factory.terminals().list();
			if (terminals == null || terminals.isEmpty()) {
				html.append("Geen terminals gevonden");
			} else {
				html.append("<ul>");
				terminals.forEach((t) -> {
					html.append("<li>").append(t.getName()).append("</li>");
				});
				html.append("</ul>");
				
			}
		} catch (Exception ex) {
			html.append("Geen terminals gevonden<br />").append(ex.toString());
		}

		
		html.append("<h1>Erkende terminals</h1>");
		html.append("Config type: ").append(BalieAppConfig.configType).append("<br /><br />");
		html.append("<h2>NFC</h2>");
		html.append("<ul>");
		BalieAppConfig.nfcReaders.stream().forEach((s) -> {
			html.append("<li>").append(s).append("</li>");
		});
		html.append("</ul><h2>EID</h2>");
		html.append("<ul>");
		BalieAppConfig.eidReaders.stream().forEach((s) -> {
			html.append("<li>").append(s).append("</li>");
		});
		// The link sends RELOADCONFIG through alert back to the handler in start.
		html.append("</ul><br /><br /><a href=\"#\" onclick=\"alert('RELOADCONFIG'); return false;\">Configuratie opnieuw ophalen</a>");
		html.append("</body></html>");
		
		return html.toString();
	}
	
	private String getVersionHTML() {
		// Properties that are not set show as null on the page.
		StringBuilder html = new StringBuilder("<html><body><h1>Version info</h1>");

		html.append("App version: ").append(System.getProperty("app.version")).append("<br>");
		html.append("Java version: ").append(System.getProperty("java.version")).append("<br>");
		html.append("JavaFX version: ").append(System.getProperty("javafx.runtime.version")).append("<br>");
		html.append("3D Support: ").append(Platform.isSupported(ConditionalFeature.SCENE3D)).append("<br>");
		html.append("Encoding: ").append(System.getProperty("file.encoding")).append("<br>");
		html.append("Commit hash: ").append(System.getProperty("app.version.commitsha")).append("<br>");
		html.append("User agent: ").append(userAgent).append("<br>");
		html.append("</body></html>");
		
		return html.toString();
	}
	
}
