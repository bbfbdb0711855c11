/*
 * Holds a remote folder's id and name as a value: two folders are equal when both fields match,
 * with null matching only null, and hashCode combines the same two fields so that equal folders
 * hash alike.
 */
package app.mail.folders;

public final class RemoteFolder {
    private String id;
    private String name;

    public RemoteFolder(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final RemoteFolder that = (RemoteFolder) o;

        return (id != null ? id.equals(that.id) : that.id == null)
                && (name != null ? name.equals(that.name) : that.name == null);
    }

    @Override
    public int hashCode() {
        // For example, a null id with name "Inbox" gives 31 * 0 + "Inbox".hashCode().
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RemoteFolder{" +
                "mId='" + id + '\'' +
                ", mName='" + name + '\'' +
                '}';
    }
}
