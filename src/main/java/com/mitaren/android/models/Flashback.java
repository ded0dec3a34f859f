/*
 * Holds the data of one flashback and turns it into the flat forms that other code stores or
 * sends. Setting the kind, either by enum or by name, also recomputes the content type, so the two
 * stay in step. getColumnNames, getColumnTypes and getColumns return parallel arrays of NUM_COLS
 * entries whose positions match one to one. getListOfParams builds key/value rows with escaped
 * text. Tags live in a growable array whose single empty first entry means no tag yet.
 */
package com.mitaren.android.models;

import java.io.File;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.entity.ContentType;

/*
 * Meta information for a flashback
 */
public class Flashback {

    /**
     * There are fourteen kinds. setKind(String) can only produce BOOKMARK, TEXT, IMAGE, PDF, AUDIO
     * or UNKNOWN, and only IMAGE, AUDIO, TEXT, PDF and VIDEO get a content type.
     */
    public enum Kind {
        BOOKMARK, TEXT, HTML, SOURCE_CODE,
        IMAGE, PDF, DOCUMENT, VIDEO, AUDIO, ARCHIVE,
        APPLICATION, DISK_IMAGE, CHEMICAL, UNKNOWN
    }

    /**
     * Boxed, so it can be null. equals and hashCode dereference it, so an instance built by the
     * no-argument constructor needs setId before it is compared or hashed.
     */
    private Long id;

    private long flashboxId;
    private int userid;
    private String source;
    private Kind kind;
    private String text;
    private String name;
    private String comment;
    private String pageUrl;
    private String fileUrl;
    private File file;
    private String type;
    /**
     * Derived from kind on each setKind call and has no public setter. It stays null until a kind
     * is set, or when the kind has no mapped type.
     */
    private ContentType contentType;
    /**
     * Starts as one empty string, which addTag reads as no tags. Only index 0 appears in toString,
     * getListOfParams and getColumns.
     */
    private String[] tags = {""};

    public boolean isShareItem;
    public boolean isNote;

    /**
     * Sizes the arrays from getColumnNames, getColumnTypes and getColumns. Their index layouts
     * must match, so adding a column means changing all three and this count.
     */
    public static int NUM_COLS = 12;

    public Flashback() {}

    public Flashback(Long id) {
        this.id = id;
    }

    /**
     * Unlike the other constructors, this one sets the text fields to empty strings, so code that
     * escapes or stores them does not meet null. Source, kind and tags are not touched here.
     */
    public Flashback(Long id, int userid) {
        this.id = id;
        this.userid = userid;

        // init all fields to ""
        text = "";
        name = "";
        comment = "";
        pageUrl = "";
        fileUrl = "";
        type = "";
        file = null;
    }

    /**
     * Equality rests only on id, so two flashbacks with the same id but different content are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        Flashback flashback = (Flashback) obj;

        if (!id.equals(flashback.id)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }


    @Override
    public String toString() {
        return "Flashback{" +
                "id=" + id +
                ", user=" + userid +
                ", source=" + source +
                ", kind='" + kind + '\'' +
                ", text='" + text + '\'' +
                ", name='" + name + '\'' +
                ", comment='" + comment + '\'' +
                ", pageUrl='" + pageUrl + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", file=" + file +
                ", tag=" + tags[0] +
                ", type=" + type +
                '}';
    }

    /**
     * Builds ten rows of {key, value, marker}, where the marker is either "text_html" or null.
     * Free text passes through escapeJava, so a newline becomes a backslash followed by n and a
     * double quote gains a backslash; pageUrl and fileUrl go in unescaped. Only the first tag is
     * sent, and flashboxId and file are left out. kind must already be set, because getStringKind
     * dereferences it.
     */
    public String[][] getListOfParams() {
        String[][] list = new String[10][3];

        list[0] = new String[] { "user.id", String.valueOf(this.userid), null };
        list[1] = new String[] { "source.name", StringEscapeUtils.escapeJava(this.source), "text_html"};
        list[2] = new String[] { "kind", this.getStringKind(), null };
        list[3] = new String[] { "text", StringEscapeUtils.escapeJava(this.text), "text_html" };
        list[4] = new String[] { "name", StringEscapeUtils.escapeJava(this.name), "text_html" };
        list[5] = new String[] { "comment", StringEscapeUtils.escapeJava(this.comment), "text_html" };
        list[6] = new String[] { "pageUrl", this.pageUrl, "text_html"};
        list[7] = new String[] { "fileUrl", this.fileUrl, "text_html"};
        list[8] = new String[] { "tags[0].name", StringEscapeUtils.escapeJava(this.tags[0]), null };
        list[9] = new String[] { "type.name", StringEscapeUtils.escapeJava(this.type), null };

        return list;
    }

    /**
     * Get all the column names for the columns in the DB table for a Flashback.
     */
    public static String[] getColumnNames() {
        String[] list = new String[NUM_COLS];
        list[0] = "_id";
        list[1] = "source";
        list[2] = "kind";
        list[3] = "text";
        list[4] = "name";
        list[5] = "comment";
        list[6] = "pageUrl";
        list[7] = "fileUrl";
        list[8] = "tag";
        list[9] = "type";
        list[10] = "filepath";
        list[11] = "userid";
        return list;
    }

    /**
     * Get all the column types for the columns in the DB table for a Flashback.
     */
    public static String[] getColumnTypes() {
        String[] list = new String[NUM_COLS];
        list[0] = "LONG";
        list[1] = "TEXT";
        list[2] = "TEXT";
        list[3] = "TEXT";
        list[4] = "TEXT";
        list[5] = "TEXT";
        list[6] = "TEXT";
        list[7] = "TEXT";
        list[8] = "TEXT";
        list[9] = "TEXT";
        list[10] = "TEXT";
        list[11] = "INTEGER";
        return list;
    }

    /**
     * Get all the columns for the Flashback model.
     */
    public String[] getColumns() {
        // Values follow the order of getColumnNames. _id and userid are left as empty strings.
        // With no file, the filepath slot holds the literal text "NULL" rather than a Java null.
        String[] list = new String[NUM_COLS];
        list[0] = "";
        list[1] = this.source;
        list[2] = this.getStringKind();
        list[3] = this.text;
        list[4] = this.name;
        list[5] = this.comment;
        list[6] = this.pageUrl;
        list[7] = this.fileUrl;
        list[8] = this.tags[0];
        list[9] = this.type;
        if (file != null) {
            list[10] = file.getAbsolutePath();
        } else {
            list[10] = "NULL";
        }
        list[11] = "";
        return list;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getFlashboxId() {
        return flashboxId;
    }

    public void setFlashboxId(long flashboxId) {
        this.flashboxId = flashboxId;
    }

    public int getUserid() {
        return userid;
    }

    public void setUser(int user) {
        this.userid = user;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String source) {
        this.type = source;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
        this.contentType = setContentType();
    }

    /**
     * Matches case-insensitively, so "Image" and "IMAGE" both give IMAGE. Names such as "video" or
     * "html" fall to UNKNOWN and leave contentType null. A null argument throws
     * NullPointerException at toLowerCase.
     */
    public void setKind(String kindString) {
        String kindLowercase = kindString.toLowerCase();
        if (kindLowercase.equals("bookmark")) {
            this.kind = Kind.BOOKMARK;
        } else if (kindLowercase.equals("text")) {
            this.kind = Kind.TEXT;
        } else if (kindLowercase.equals("image")) {
            this.kind = Kind.IMAGE;
        } else if (kindLowercase.equals("pdf")) {
            this.kind = Kind.PDF;
        } else if (kindLowercase.equals("audio")) {
            this.kind = Kind.AUDIO;
        } else {
            this.kind = Kind.UNKNOWN;
        }
        this.contentType = setContentType();
    }

    public ContentType getContentType() {
        return contentType;
    }

    private ContentType setContentType () {
        return (kind == Kind.IMAGE)? ContentType.create("image/*") :
                (kind == Kind.AUDIO)? ContentType.create("audio/*") :
                        (kind == Kind.TEXT)? ContentType.create("text/*") :
                                (kind == Kind.PDF)? ContentType.create("application/pdf") :
                                        (kind == Kind.VIDEO)? ContentType.create("video/*") :
                                                null;
    }

    /**
     * Every constructor leaves kind null, so this throws NullPointerException until setKind has
     * run.
     */
    public String getStringKind() {
        return kind.toString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public File getFile() {
        return file;
    }

    /**
     * Also replaces name with the file's own name, discarding any name set earlier. A null file
     * throws at getName.
     */
    public void setFile(File file) {
        this.file = file;
        setName(file.getName());
    }

    /**
     * While the first slot is empty, the whole array is replaced by just the new tag; otherwise
     * the array grows by one. Example: {""} plus "a" gives {"a"}, then plus "b" gives {"a", "b"}.
     */
    public void addTag(String tag) {
        if (tags[0].length() > 0) {
            String[] newTags = new String[tags.length + 1];
            for (int i = 0; i < tags.length; i++) {
                newTags[i] = tags[i];
            }
            newTags[tags.length] = tag;
            tags = newTags;
        } else {
            tags = new String[] { tag };
        }
    }

    public String[] getTags() {
        return tags;
    }

}
