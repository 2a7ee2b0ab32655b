/*
 * Stand-in for be.belgium.eid.objects.IDPhoto of the Belgian eID library, which no registry serves:
 * the photo file (3F00 DF01 4035) of the card, a JPEG.
 */
package be.belgium.eid.objects;

public class IDPhoto {

    private final byte[] photo;

    public IDPhoto(byte[] photo) {
        this.photo = photo;
    }

    public byte[] getPhoto() {
        return photo;
    }
}
