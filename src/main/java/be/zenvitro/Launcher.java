/*
 * Entry point that only forwards the arguments to UitpasBalieBrowser.main.
 */
package be.zenvitro;

public class Launcher {

    public static void main(String[] args) {
        UitpasBalieBrowser.main(args);
    }

}
