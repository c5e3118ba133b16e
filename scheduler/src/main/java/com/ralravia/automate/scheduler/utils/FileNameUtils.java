package com.ralravia.automate.scheduler.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides utilities for working with file names.
 *
 */
public class FileNameUtils {

    /**
     * getFilenameKnownExtension will extract the extension from a filename and return it
     * in lower case, or "Other" if the extension is missing or not a known one.
     *
     * Example; for a filename of "/home/user/docs/Report123.doc" then getFilenameKnownExtension
     * will return "doc"
     *
     *
     */
    public static String getFilenameKnownExtension(String filename) {
        // Null goes in, null comes out, and nothing here throws. Callers that chain into
        // getKnownExtensionKind then get null back from there too, rather than UNRECOGNISED.
        if (filename == null) {
            return null;
        }
        // lastIndexOf finds the final dot, so "archive.tar.gz" yields "gz" and a dot inside a
        // directory name is ignored when the file itself has an extension. A path like
        // "/a.b/readme" still finds the directory's dot and takes "b/readme" as the candidate,
        // which misses the map and falls through to UNKNOWN.
        int lastIndexOfDot = filename.lastIndexOf('.');
        // The second test rejects a trailing dot, so "report." gives UNKNOWN rather than an empty
        // extension. A leading dot passes, so ".ini" yields "ini". With no dot, lastIndexOfDot is
        // -1 and the method goes straight to UNKNOWN.
        if (lastIndexOfDot>=0 && filename.length()> lastIndexOfDot + 1) {
        	String extension = filename.substring(lastIndexOfDot + 1);
        	// Lower-casing happens before the lookup because every key in extensionKind is lower
        	// case; "Report.DOC" and "report.doc" both return "doc". toLowerCase() with no
        	// argument uses the default locale, so the result for some letters depends on the
        	// machine's locale.
        	extension = extension.toLowerCase();
        	// Only extensions present in extensionKind are returned, so a non-null result is
        	// always either a map key or UNKNOWN. Adding a key to the map is enough to make a new
        	// extension come back from here.
        	if (extensionKind.containsKey(extension)) {
        		return extension;
        	}
        }
        // UNKNOWN ("Other") is not a key in extensionKind, so passing this result on to
        // getKnownExtensionKind gives Kind.UNRECOGNISED. The class comment's "Other" return and
        // the UNRECOGNISED kind are therefore the same outcome seen from the two methods.
        return UNKNOWN;
    }

    //list of the Kind of document that an extension represents
    public static enum Kind {
    	CALENDAR,
    	CHAT_CONVERSATIONS,
    	CHAT_MESSAGES,
    	CONTACTS,
    	CONTAINERS,
    	DATABASES,
    	DOCUMENTS,
    	DRAWINGS,
    	EMAIL,
    	IMAGES,
    	LOGS,
    	MULTIMEDIA,
    	OTHER_DOCUMENTS,
    	PRESENTATIONS,
    	SPREADSHEETS,
    	SYSTEM_FILES,
    	UNRECOGNISED;
    	
    };
    
    /**
     * getKnownExtensionKind returns the document Kind (type or grouping for the items with this extension.)
     * 
     * @param knownExtension - assumed to have come from the getFilenameKnownExtension function
     * @return - returns null if extension is null, UNRECOGNISED if the extension isn't in the map
     */
    public static Kind getKnownExtensionKind (String knownExtension) {
    	// Null is passed through so that a null filename stays null across both methods instead of
    	// being reported as an unrecognised kind.
    	if (knownExtension == null) {
    		return null;
    	}
    	// The lookup is case-sensitive and does no trimming, so an argument that did not come from
    	// getFilenameKnownExtension, such as "DOC" or " doc", misses and gives UNRECOGNISED.
    	Kind kind = extensionKind.get(knownExtension);
    	// A null from get means the key is absent, because the static block never stores a null
    	// value; any miss, including UNKNOWN, maps to UNRECOGNISED.
    	if (kind != null) {
    		return kind;
    	}
    	return Kind.UNRECOGNISED;
    }
    
    /**
     * The map is filled once by the static block below and then only read by the two methods
     * above. It is a plain HashMap with no synchronisation; concurrent reads are fine as long as
     * nothing modifies it after class initialisation. The field is not final, so a reassignment
     * elsewhere in this class would replace the whole table.
     */
    private static Map<String, Kind> extensionKind = new HashMap<String, Kind>();
    
    static {
    	// known file extensions and the Kind each one represents
    	// 7z
    	extensionKind.put("7z", Kind.CONTAINERS);
    	// ab
    	extensionKind.put("ab", Kind.CONTAINERS);
    	// abt
    	extensionKind.put("abt", Kind.CONTAINERS);
    	// accdb
    	extensionKind.put("accdb", Kind.DATABASES);
    	// ace
    	extensionKind.put("ace", Kind.CONTAINERS);
    	// acm
    	extensionKind.put("acm", Kind.MULTIMEDIA);
    	// ad1
    	extensionKind.put("ad1", Kind.CONTAINERS);
    	// aff4
    	extensionKind.put("aff4", Kind.CONTAINERS);
    	// ai
    	extensionKind.put("ai", Kind.DRAWINGS);
    	// aiff
    	extensionKind.put("aiff", Kind.MULTIMEDIA);
    	// album
    	extensionKind.put("album", Kind.CONTAINERS);
    	// alz
    	extensionKind.put("alz", Kind.CONTAINERS);
    	// amr
    	extensionKind.put("amr", Kind.MULTIMEDIA);
    	// amv
    	extensionKind.put("amv", Kind.MULTIMEDIA);
    	// ani
    	extensionKind.put("ani", Kind.SYSTEM_FILES);
    	// apk
    	extensionKind.put("apk", Kind.CONTAINERS);
    	// ar
    	extensionKind.put("ar", Kind.CONTAINERS);
    	// art
    	extensionKind.put("art", Kind.IMAGES);
    	// arw
    	extensionKind.put("arw", Kind.IMAGES);
    	// au
    	extensionKind.put("au", Kind.MULTIMEDIA);
    	// automaticdestinations-ms
    	extensionKind.put("automaticdestinations-ms", Kind.SYSTEM_FILES);
    	// avi
    	extensionKind.put("avi", Kind.MULTIMEDIA);
    	// axx
    	extensionKind.put("axx", Kind.CONTAINERS);
    	// bc
    	extensionKind.put("bc", Kind.SYSTEM_FILES);
    	// bcf
    	extensionKind.put("bcf", Kind.SYSTEM_FILES);
    	// bik
    	extensionKind.put("bik", Kind.MULTIMEDIA);
    	// bin
    	extensionKind.put("bin", Kind.SYSTEM_FILES);
    	// bkf
    	extensionKind.put("bkf", Kind.CONTAINERS);
    	// bks
    	extensionKind.put("bks", Kind.CONTAINERS);
    	// blend
    	extensionKind.put("blend", Kind.OTHER_DOCUMENTS);
    	// bmf
    	extensionKind.put("bmf", Kind.CONTAINERS);
    	// bmp
    	extensionKind.put("bmp", Kind.IMAGES);
    	// box
    	extensionKind.put("box", Kind.CONTAINERS);
    	// bsp
    	extensionKind.put("bsp", Kind.CONTAINERS);
    	// bz2
    	extensionKind.put("bz2", Kind.CONTAINERS);
    	// cab
    	extensionKind.put("cab", Kind.CONTAINERS);
    	// cache
    	extensionKind.put("cache", Kind.DATABASES);
    	// caf
    	extensionKind.put("caf", Kind.MULTIMEDIA);
    	// cag
    	extensionKind.put("cag", Kind.CONTAINERS);
    	// cat
    	extensionKind.put("cat", Kind.SYSTEM_FILES);
    	// cdr
    	extensionKind.put("cdr", Kind.DRAWINGS);
    	// cdr6
    	extensionKind.put("cdr6", Kind.DRAWINGS);
    	// cgm
    	extensionKind.put("cgm", Kind.DRAWINGS);
    	// chm
    	extensionKind.put("chm", Kind.SYSTEM_FILES);
    	// civ5save
    	extensionKind.put("civ5save", Kind.OTHER_DOCUMENTS);
    	// class
    	extensionKind.put("class", Kind.SYSTEM_FILES);
    	// com
    	extensionKind.put("com", Kind.SYSTEM_FILES);
    	// cpio
    	extensionKind.put("cpio", Kind.CONTAINERS);
    	// cpt
    	extensionKind.put("cpt", Kind.IMAGES);
    	// cr2
    	extensionKind.put("cr2", Kind.IMAGES);
    	// cso
    	extensionKind.put("cso", Kind.CONTAINERS);
    	// csv
    	extensionKind.put("csv", Kind.SPREADSHEETS);
    	// ctr
    	extensionKind.put("ctr", Kind.CONTAINERS);
    	// cur
    	extensionKind.put("cur", Kind.IMAGES);
    	// customdestinations-ms
    	extensionKind.put("customdestinations-ms", Kind.SYSTEM_FILES);
    	// dar
    	extensionKind.put("dar", Kind.CONTAINERS);
    	// dat*
    	extensionKind.put("dat", Kind.SYSTEM_FILES);
    	// db
    	extensionKind.put("db", Kind.CONTAINERS);
    	// dbb
    	extensionKind.put("dbb", Kind.CHAT_CONVERSATIONS);
    	// dbf
    	extensionKind.put("dbf", Kind.DATABASES);
    	// dbk
    	extensionKind.put("dbk", Kind.DOCUMENTS);
    	// dbx
    	extensionKind.put("dbx", Kind.CONTAINERS);
    	// dcm
    	extensionKind.put("dcm", Kind.IMAGES);
    	// dds
    	extensionKind.put("dds", Kind.IMAGES);
    	// deb
    	extensionKind.put("deb", Kind.CONTAINERS);
    	// dex
    	extensionKind.put("dex", Kind.SYSTEM_FILES);
    	// dgn
    	extensionKind.put("dgn", Kind.DRAWINGS);
    	// dib
    	extensionKind.put("dib", Kind.IMAGES);
    	// djvu
    	extensionKind.put("djvu", Kind.IMAGES);
    	// dll
    	extensionKind.put("dll", Kind.SYSTEM_FILES);
    	// dmg
    	extensionKind.put("dmg", Kind.CONTAINERS);
    	// dmp
    	extensionKind.put("dmp", Kind.SYSTEM_FILES);
    	// doc
    	extensionKind.put("doc", Kind.DOCUMENTS);
    	// docx
    	extensionKind.put("docx", Kind.DOCUMENTS);
    	// drw
    	extensionKind.put("drw", Kind.DRAWINGS);
    	// dvs
    	extensionKind.put("dvs", Kind.CONTAINERS);
    	// dvssp
    	extensionKind.put("dvssp", Kind.CONTAINERS);
    	// dwf
    	extensionKind.put("dwf", Kind.DRAWINGS);
    	// dwfx
    	extensionKind.put("dwfx", Kind.DRAWINGS);
    	// dwg
    	extensionKind.put("dwg", Kind.DRAWINGS);
    	// dxf
    	extensionKind.put("dxf", Kind.DRAWINGS);
    	// dxl
    	extensionKind.put("dxl", Kind.EMAIL);
    	// e01
    	extensionKind.put("e01", Kind.CONTAINERS);
    	// eas
    	extensionKind.put("eas", Kind.CONTAINERS);
    	// edb
    	extensionKind.put("edb", Kind.CONTAINERS);
    	// efx
    	extensionKind.put("efx", Kind.IMAGES);
    	// egg
    	extensionKind.put("egg", Kind.CONTAINERS);
    	// emf
    	extensionKind.put("emf", Kind.DRAWINGS);
    	// eml
    	extensionKind.put("eml", Kind.EMAIL);
    	// emlx
    	extensionKind.put("emlx", Kind.CONTAINERS);
    	// emx
    	extensionKind.put("emx", Kind.CONTAINERS);
    	// epub
    	extensionKind.put("epub", Kind.DOCUMENTS);
    	// evt
    	extensionKind.put("evt", Kind.LOGS);
    	// evtx
    	extensionKind.put("evtx", Kind.LOGS);
    	// ex01
    	extensionKind.put("ex01", Kind.CONTAINERS);
    	// exb
    	extensionKind.put("exb", Kind.DRAWINGS);
    	// exe
    	extensionKind.put("exe", Kind.SYSTEM_FILES);
    	// fb2
    	extensionKind.put("fb2", Kind.OTHER_DOCUMENTS);
    	// fdf
    	extensionKind.put("fdf", Kind.OTHER_DOCUMENTS);
    	// fit*
    	extensionKind.put("fit", Kind.OTHER_DOCUMENTS);
    	// flac
    	extensionKind.put("flac", Kind.MULTIMEDIA);
    	// fli
    	extensionKind.put("fli", Kind.MULTIMEDIA);
    	// flv
    	extensionKind.put("flv", Kind.MULTIMEDIA);
    	// fo
    	extensionKind.put("fo", Kind.OTHER_DOCUMENTS);
    	// fon
    	extensionKind.put("fon", Kind.SYSTEM_FILES);
    	// fpt
    	extensionKind.put("fpt", Kind.CONTAINERS);
    	// fsb
    	extensionKind.put("fsb", Kind.MULTIMEDIA);
    	// gcf
    	extensionKind.put("gcf", Kind.CONTAINERS);
    	// gdsii
    	extensionKind.put("gdsii", Kind.DRAWINGS);
    	// gem
    	extensionKind.put("gem", Kind.DRAWINGS);
    	// geojson
    	extensionKind.put("geojson", Kind.OTHER_DOCUMENTS);
    	// gho
    	extensionKind.put("gho", Kind.CONTAINERS);
    	// gi
    	extensionKind.put("gi", Kind.CONTAINERS);
    	// gif
    	extensionKind.put("gif", Kind.IMAGES);
    	// gra
    	extensionKind.put("gra", Kind.DRAWINGS);
    	// gul
    	extensionKind.put("gul", Kind.DOCUMENTS);
    	// gz
    	extensionKind.put("gz", Kind.CONTAINERS);
    	// hdd
    	extensionKind.put("hdd", Kind.CONTAINERS);
    	// heic
    	extensionKind.put("heic", Kind.IMAGES);
    	// hlp
    	extensionKind.put("hlp", Kind.SYSTEM_FILES);
    	// hpt
    	extensionKind.put("hpt", Kind.PRESENTATIONS);
    	// html
    	extensionKind.put("html", Kind.DOCUMENTS);
    	// hwp
    	extensionKind.put("hwp", Kind.DOCUMENTS);
    	// icns
    	extensionKind.put("icns", Kind.IMAGES);
    	// ico
    	extensionKind.put("ico", Kind.SYSTEM_FILES);
    	// ics
    	extensionKind.put("ics", Kind.CALENDAR);
    	// idml
    	extensionKind.put("idml", Kind.DOCUMENTS);
    	// idx*
    	extensionKind.put("idx", Kind.SYSTEM_FILES);
    	// ifm
    	extensionKind.put("ifm", Kind.OTHER_DOCUMENTS);
    	// indd
    	extensionKind.put("indd", Kind.DOCUMENTS);
    	// inf
    	extensionKind.put("inf", Kind.SYSTEM_FILES);
    	// ini*
    	extensionKind.put("ini", Kind.OTHER_DOCUMENTS);
    	// ipa
    	extensionKind.put("ipa", Kind.CONTAINERS);
    	// ipd
    	extensionKind.put("ipd", Kind.CONTAINERS);
    	// iso
    	extensionKind.put("iso", Kind.CONTAINERS);
    	// itp
    	extensionKind.put("itp", Kind.OTHER_DOCUMENTS);
    	// iwa
    	extensionKind.put("iwa", Kind.OTHER_DOCUMENTS);
    	// jar
    	extensionKind.put("jar", Kind.CONTAINERS);
    	// jks
    	extensionKind.put("jks", Kind.OTHER_DOCUMENTS);
    	// jnt
    	extensionKind.put("jnt", Kind.OTHER_DOCUMENTS);
    	// jp2
    	extensionKind.put("jp2", Kind.IMAGES);
    	// jpeg
    	extensionKind.put("jpeg", Kind.IMAGES);
    	// jpg
    	extensionKind.put("jpg", Kind.IMAGES);
    	// js
    	extensionKind.put("js", Kind.DOCUMENTS);
    	// jsd
    	extensionKind.put("jsd", Kind.DOCUMENTS);
    	// json
    	extensionKind.put("json", Kind.OTHER_DOCUMENTS);
    	// jsonlz4
    	extensionKind.put("jsonlz4", Kind.CONTAINERS);
    	// jtd
    	extensionKind.put("jtd", Kind.DOCUMENTS);
    	// key
    	extensionKind.put("key", Kind.PRESENTATIONS);
    	// l01
    	extensionKind.put("l01", Kind.CONTAINERS);
    	// lit
    	extensionKind.put("lit", Kind.OTHER_DOCUMENTS);
    	// lnk
    	extensionKind.put("lnk", Kind.SYSTEM_FILES);
    	// log
    	extensionKind.put("log", Kind.LOGS);
    	// lrf
    	extensionKind.put("lrf", Kind.OTHER_DOCUMENTS);
    	// lrprev
    	extensionKind.put("lrprev", Kind.CONTAINERS);
    	// luc
    	extensionKind.put("luc", Kind.SYSTEM_FILES);
    	// lwp
    	extensionKind.put("lwp", Kind.DOCUMENTS);
    	// lx01
    	extensionKind.put("lx01", Kind.CONTAINERS);
    	// lz4
    	extensionKind.put("lz4", Kind.CONTAINERS);
    	// lzh
    	extensionKind.put("lzh", Kind.CONTAINERS);
    	// lzma*
    	extensionKind.put("lzma", Kind.CONTAINERS);
    	// lzo
    	extensionKind.put("lzo", Kind.CONTAINERS);
    	// lzx
    	extensionKind.put("lzx", Kind.CONTAINERS);
    	// mab
    	extensionKind.put("mab", Kind.DATABASES);
    	// macbin
    	extensionKind.put("macbin", Kind.CONTAINERS);
    	// max
    	extensionKind.put("max", Kind.DRAWINGS);
    	// mbox
    	extensionKind.put("mbox", Kind.CONTAINERS);
    	// mbx
    	extensionKind.put("mbx", Kind.CONTAINERS);
    	// mdb
    	extensionKind.put("mdb", Kind.DATABASES);
    	// mdex
    	extensionKind.put("mdex", Kind.CONTAINERS);
    	// mdi
    	extensionKind.put("mdi", Kind.IMAGES);
    	// mdmp
    	extensionKind.put("mdmp", Kind.SYSTEM_FILES);
    	// mfs01
    	extensionKind.put("mfs01", Kind.CONTAINERS);
    	// mht
    	extensionKind.put("mht", Kind.DOCUMENTS);
    	// mid
    	extensionKind.put("mid", Kind.MULTIMEDIA);
    	// mka
    	extensionKind.put("mka", Kind.MULTIMEDIA);
    	// mkv
    	extensionKind.put("mkv", Kind.MULTIMEDIA);
    	// mny
    	extensionKind.put("mny", Kind.DATABASES);
    	// mobi
    	extensionKind.put("mobi", Kind.OTHER_DOCUMENTS);
    	// mov
    	extensionKind.put("mov", Kind.MULTIMEDIA);
    	// mp3
    	extensionKind.put("mp3", Kind.MULTIMEDIA);
    	// mp4
    	extensionKind.put("mp4", Kind.MULTIMEDIA);
    	// mpg
    	extensionKind.put("mpg", Kind.MULTIMEDIA);
    	// mpp
    	extensionKind.put("mpp", Kind.OTHER_DOCUMENTS);
    	// mrw
    	extensionKind.put("mrw", Kind.IMAGES);
    	// msg
    	extensionKind.put("msg", Kind.EMAIL);
    	// msi
    	extensionKind.put("msi", Kind.CONTAINERS);
    	// msp
    	extensionKind.put("msp", Kind.CONTAINERS);
    	// mst
    	extensionKind.put("mst", Kind.CONTAINERS);
    	// mts
    	extensionKind.put("mts", Kind.MULTIMEDIA);
    	// myo
    	extensionKind.put("myo", Kind.DATABASES);
    	// nexusqlite
    	extensionKind.put("nexusqlite", Kind.DATABASES);
    	// nib
    	extensionKind.put("nib", Kind.SYSTEM_FILES);
    	// nli
    	extensionKind.put("nli", Kind.CONTAINERS);
    	// nls
    	extensionKind.put("nls", Kind.SYSTEM_FILES);
    	// nsf
    	extensionKind.put("nsf", Kind.CONTAINERS);
    	// nsv
    	extensionKind.put("nsv", Kind.MULTIMEDIA);
    	// numbers
    	extensionKind.put("numbers", Kind.SPREADSHEETS);
    	// nut
    	extensionKind.put("nut", Kind.MULTIMEDIA);
    	// obj
    	extensionKind.put("obj", Kind.SYSTEM_FILES);
    	// obv
    	extensionKind.put("obv", Kind.CONTAINERS);
    	// odb
    	extensionKind.put("odb", Kind.DRAWINGS);
    	// odc
    	extensionKind.put("odc", Kind.DRAWINGS);
    	// odf
    	extensionKind.put("odf", Kind.OTHER_DOCUMENTS);
    	// odg
    	extensionKind.put("odg", Kind.DRAWINGS);
    	// odi
    	extensionKind.put("odi", Kind.IMAGES);
    	// odp
    	extensionKind.put("odp", Kind.PRESENTATIONS);
    	// ods
    	extensionKind.put("ods", Kind.SPREADSHEETS);
    	// odt
    	extensionKind.put("odt", Kind.DOCUMENTS);
    	// ofx
    	extensionKind.put("ofx", Kind.DATABASES);
    	// ogg
    	extensionKind.put("ogg", Kind.MULTIMEDIA);
    	// olk14contact
    	extensionKind.put("olk14contact", Kind.CONTACTS);
    	// olk14event
    	extensionKind.put("olk14event", Kind.CALENDAR);
    	// olk14folder
    	extensionKind.put("olk14folder", Kind.CONTAINERS);
    	// olk14message
    	extensionKind.put("olk14message", Kind.EMAIL);
    	// olk14note
    	extensionKind.put("olk14note", Kind.OTHER_DOCUMENTS);
    	// olk14task
    	extensionKind.put("olk14task", Kind.OTHER_DOCUMENTS);
    	// olk15category
    	extensionKind.put("olk15category", Kind.OTHER_DOCUMENTS);
    	// olk15main
    	extensionKind.put("olk15main", Kind.OTHER_DOCUMENTS);
    	// olk15msgattachment
    	extensionKind.put("olk15msgattachment", Kind.CONTAINERS);
    	// olk15msgsource
    	extensionKind.put("olk15msgsource", Kind.EMAIL);
    	// olk15search
    	extensionKind.put("olk15search", Kind.OTHER_DOCUMENTS);
    	// olk15signature
    	extensionKind.put("olk15signature", Kind.OTHER_DOCUMENTS);
    	// olm
    	extensionKind.put("olm", Kind.CONTAINERS);
    	// one
    	extensionKind.put("one", Kind.DOCUMENTS);
    	// onepkg
    	extensionKind.put("onepkg", Kind.CONTAINERS);
    	// onetoc2
    	extensionKind.put("onetoc2", Kind.CONTAINERS);
    	// onm
    	extensionKind.put("onm", Kind.CONTAINERS);
    	// opt
    	extensionKind.put("opt", Kind.CONTAINERS);
    	// opx
    	extensionKind.put("opx", Kind.DRAWINGS);
    	// orf
    	extensionKind.put("orf", Kind.IMAGES);
    	// otf
    	extensionKind.put("otf", Kind.SYSTEM_FILES);
    	// oxps
    	extensionKind.put("oxps", Kind.DOCUMENTS);
    	// p12
    	extensionKind.put("p12", Kind.OTHER_DOCUMENTS);
    	// p7b
    	extensionKind.put("p7b", Kind.OTHER_DOCUMENTS);
    	// p7s
    	extensionKind.put("p7s", Kind.OTHER_DOCUMENTS);
    	// pages
    	extensionKind.put("pages", Kind.DOCUMENTS);
    	// par
    	extensionKind.put("par", Kind.CONTAINERS);
    	// pbm
    	extensionKind.put("pbm", Kind.IMAGES);
    	// pc3
    	extensionKind.put("pc3", Kind.OTHER_DOCUMENTS);
    	// pcap
    	extensionKind.put("pcap", Kind.LOGS);
    	// pcapng
    	extensionKind.put("pcapng", Kind.LOGS);
    	// pcm
    	extensionKind.put("pcm", Kind.EMAIL);
    	// pcx
    	extensionKind.put("pcx", Kind.IMAGES);
    	// pdb
    	extensionKind.put("pdb", Kind.OTHER_DOCUMENTS);
    	// pdf
    	extensionKind.put("pdf", Kind.DOCUMENTS);
    	// pf
    	extensionKind.put("pf", Kind.SYSTEM_FILES);
    	// pfc
    	extensionKind.put("pfc", Kind.CONTAINERS);
    	// pfm
    	extensionKind.put("pfm", Kind.SYSTEM_FILES);
    	// pgi
    	extensionKind.put("pgi", Kind.CONTAINERS);
    	// pgm
    	extensionKind.put("pgm", Kind.IMAGES);
    	// pgp
    	extensionKind.put("pgp", Kind.OTHER_DOCUMENTS);
    	// pict
    	extensionKind.put("pict", Kind.IMAGES);
    	// pio
    	extensionKind.put("pio", Kind.IMAGES);
    	// pkpass
    	extensionKind.put("pkpass", Kind.DATABASES);
    	// plist
    	extensionKind.put("plist", Kind.OTHER_DOCUMENTS);
    	// pmdx
    	extensionKind.put("pmdx", Kind.SPREADSHEETS);
    	// pmf
    	extensionKind.put("pmf", Kind.SYSTEM_FILES);
    	// pmml
    	extensionKind.put("pmml", Kind.DOCUMENTS);
    	// pnf
    	extensionKind.put("pnf", Kind.SYSTEM_FILES);
    	// png
    	extensionKind.put("png", Kind.IMAGES);
    	// ppm
    	extensionKind.put("ppm", Kind.IMAGES);
    	// ppt
    	extensionKind.put("ppt", Kind.PRESENTATIONS);
    	// pptx
    	extensionKind.put("pptx", Kind.PRESENTATIONS);
    	// prdx
    	extensionKind.put("prdx", Kind.PRESENTATIONS);
    	// prz
    	extensionKind.put("prz", Kind.PRESENTATIONS);
    	// ps
    	extensionKind.put("ps", Kind.DOCUMENTS);
    	// psd
    	extensionKind.put("psd", Kind.IMAGES);
    	// pst
    	extensionKind.put("pst", Kind.CONTAINERS);
    	// pub
    	extensionKind.put("pub", Kind.DOCUMENTS);
    	// pvr
    	extensionKind.put("pvr", Kind.IMAGES);
    	// pyc
    	extensionKind.put("pyc", Kind.SYSTEM_FILES);
    	// qbb
    	extensionKind.put("qbb", Kind.DATABASES);
    	// qbw
    	extensionKind.put("qbw", Kind.DATABASES);
    	// qcp
    	extensionKind.put("qcp", Kind.MULTIMEDIA);
    	// qdf
    	extensionKind.put("qdf", Kind.DATABASES);
    	// qif
    	extensionKind.put("qif", Kind.DOCUMENTS);
    	// qpw
    	extensionKind.put("qpw", Kind.SPREADSHEETS);
    	// ra
    	extensionKind.put("ra", Kind.MULTIMEDIA);
    	// raf
    	extensionKind.put("raf", Kind.IMAGES);
    	// rar
    	extensionKind.put("rar", Kind.CONTAINERS);
    	// rdf
    	extensionKind.put("rdf", Kind.OTHER_DOCUMENTS);
    	// reg*
    	extensionKind.put("reg", Kind.OTHER_DOCUMENTS);
    	// resource
    	extensionKind.put("resource", Kind.SYSTEM_FILES);
    	// ri
    	extensionKind.put("ri", Kind.SYSTEM_FILES);
    	// rpm
    	extensionKind.put("rpm", Kind.CONTAINERS);
    	// rpmsg
    	extensionKind.put("rpmsg", Kind.EMAIL);
    	// rtf
    	extensionKind.put("rtf", Kind.DOCUMENTS);
    	// scrivx
    	extensionKind.put("scrivx", Kind.OTHER_DOCUMENTS);
    	// scs
    	extensionKind.put("scs", Kind.OTHER_DOCUMENTS);
    	// sda
    	extensionKind.put("sda", Kind.DRAWINGS);
    	// sdc
    	extensionKind.put("sdc", Kind.SPREADSHEETS);
    	// sdd
    	extensionKind.put("sdd", Kind.PRESENTATIONS);
    	// sdw
    	extensionKind.put("sdw", Kind.DOCUMENTS);
    	// shs
    	extensionKind.put("shs", Kind.CONTAINERS);
    	// shw
    	extensionKind.put("shw", Kind.PRESENTATIONS);
    	// shx
    	extensionKind.put("shx", Kind.DRAWINGS);
    	// sit
    	extensionKind.put("sit", Kind.CONTAINERS);
    	// slb
    	extensionKind.put("slb", Kind.DATABASES);
    	// sld
    	extensionKind.put("sld", Kind.DRAWINGS);
    	// smf
    	extensionKind.put("smf", Kind.OTHER_DOCUMENTS);
    	// sml
    	extensionKind.put("sml", Kind.CONTAINERS);
    	// snp
    	extensionKind.put("snp", Kind.OTHER_DOCUMENTS);
    	// snt
    	extensionKind.put("snt", Kind.CONTAINERS);
    	// sparsebundle
    	extensionKind.put("sparsebundle", Kind.CONTAINERS);
    	// sparseimage
    	extensionKind.put("sparseimage", Kind.CONTAINERS);
    	// sqlite
    	extensionKind.put("sqlite", Kind.DATABASES);
    	// stm
    	extensionKind.put("stm", Kind.CONTAINERS);
    	// svg
    	extensionKind.put("svg", Kind.DRAWINGS);
    	// swf
    	extensionKind.put("swf", Kind.MULTIMEDIA);
    	// sxc
    	extensionKind.put("sxc", Kind.SPREADSHEETS);
    	// sxd
    	extensionKind.put("sxd", Kind.DRAWINGS);
    	// sxi
    	extensionKind.put("sxi", Kind.PRESENTATIONS);
    	// sxm
    	extensionKind.put("sxm", Kind.OTHER_DOCUMENTS);
    	// sxw
    	extensionKind.put("sxw", Kind.DOCUMENTS);
    	// tar
    	extensionKind.put("tar", Kind.CONTAINERS);
    	// tga
    	extensionKind.put("tga", Kind.IMAGES);
    	// thumbnail
    	extensionKind.put("thumbnail", Kind.CONTAINERS);
    	// tiff
    	extensionKind.put("tiff", Kind.IMAGES);
    	// tmdx
    	extensionKind.put("tmdx", Kind.DOCUMENTS);
    	// torrent*
    	extensionKind.put("torrent", Kind.SYSTEM_FILES);
    	// tsv
    	extensionKind.put("tsv", Kind.SPREADSHEETS);
    	// ttbin
    	extensionKind.put("ttbin", Kind.OTHER_DOCUMENTS);
    	// ttc
    	extensionKind.put("ttc", Kind.SYSTEM_FILES);
    	// ttf
    	extensionKind.put("ttf", Kind.SYSTEM_FILES);
    	// txt*
    	extensionKind.put("txt", Kind.OTHER_DOCUMENTS);
    	// ufdr
    	extensionKind.put("ufdr", Kind.CONTAINERS);
    	// uop
    	extensionKind.put("uop", Kind.PRESENTATIONS);
    	// uos
    	extensionKind.put("uos", Kind.SPREADSHEETS);
    	// uot
    	extensionKind.put("uot", Kind.DOCUMENTS);
    	// usm
    	extensionKind.put("usm", Kind.MULTIMEDIA);
    	// uue
    	extensionKind.put("uue", Kind.CONTAINERS);
    	// vcf
    	extensionKind.put("vcf", Kind.CONTACTS);
    	// vcs
    	extensionKind.put("vcs", Kind.CONTAINERS);
    	// vdi
    	extensionKind.put("vdi", Kind.CONTAINERS);
    	// vdx
    	extensionKind.put("vdx", Kind.DRAWINGS);
    	// vgm
    	extensionKind.put("vgm", Kind.MULTIMEDIA);
    	// vhd
    	extensionKind.put("vhd", Kind.CONTAINERS);
    	// vhdx
    	extensionKind.put("vhdx", Kind.CONTAINERS);
    	// viv
    	extensionKind.put("viv", Kind.MULTIMEDIA);
    	// vmbx
    	extensionKind.put("vmbx", Kind.EMAIL);
    	// vmdk
    	extensionKind.put("vmdk", Kind.CONTAINERS);
    	// vml
    	extensionKind.put("vml", Kind.DRAWINGS);
    	// vol
    	extensionKind.put("vol", Kind.DATABASES);
    	// vpk
    	extensionKind.put("vpk", Kind.CONTAINERS);
    	// vqf
    	extensionKind.put("vqf", Kind.MULTIMEDIA);
    	// vsd
    	extensionKind.put("vsd", Kind.DRAWINGS);
    	// vsdx
    	extensionKind.put("vsdx", Kind.DRAWINGS);
    	// wallet
    	extensionKind.put("wallet", Kind.OTHER_DOCUMENTS);
    	// warc
    	extensionKind.put("warc", Kind.CONTAINERS);
    	// wav
    	extensionKind.put("wav", Kind.MULTIMEDIA);
    	// wbmp
    	extensionKind.put("wbmp", Kind.IMAGES);
    	// wdp
    	extensionKind.put("wdp", Kind.IMAGES);
    	// webm
    	extensionKind.put("webm", Kind.MULTIMEDIA);
    	// webp
    	extensionKind.put("webp", Kind.IMAGES);
    	// wim
    	extensionKind.put("wim", Kind.CONTAINERS);
    	// wk1
    	extensionKind.put("wk1", Kind.SPREADSHEETS);
    	// wks
    	extensionKind.put("wks", Kind.SPREADSHEETS);
    	// wmf
    	extensionKind.put("wmf", Kind.DRAWINGS);
    	// wmv
    	extensionKind.put("wmv", Kind.MULTIMEDIA);
    	// woff
    	extensionKind.put("woff", Kind.SYSTEM_FILES);
    	// wpd
    	extensionKind.put("wpd", Kind.DOCUMENTS);
    	// wpg
    	extensionKind.put("wpg", Kind.IMAGES);
    	// wps
    	extensionKind.put("wps", Kind.DOCUMENTS);
    	// wv
    	extensionKind.put("wv", Kind.MULTIMEDIA);
    	// xcf
    	extensionKind.put("xcf", Kind.IMAGES);
    	// xdw
    	extensionKind.put("xdw", Kind.OTHER_DOCUMENTS);
    	// xlc
    	extensionKind.put("xlc", Kind.DRAWINGS);
    	// xls
    	extensionKind.put("xls", Kind.SPREADSHEETS);
    	// xlsb
    	extensionKind.put("xlsb", Kind.SPREADSHEETS);
    	// xlsx
    	extensionKind.put("xlsx", Kind.SPREADSHEETS);
    	// xmf
    	extensionKind.put("xmf", Kind.MULTIMEDIA);
    	// xml
    	extensionKind.put("xml", Kind.SYSTEM_FILES);
    	// xnb
    	extensionKind.put("xnb", Kind.OTHER_DOCUMENTS);
    	// xps
    	extensionKind.put("xps", Kind.DOCUMENTS);
    	// xry*
    	extensionKind.put("xry", Kind.CONTAINERS);
    	// xsl
    	extensionKind.put("xsl", Kind.SYSTEM_FILES);
    	// xwma
    	extensionKind.put("xwma", Kind.MULTIMEDIA);
    	// xxe
    	extensionKind.put("xxe", Kind.CONTAINERS);
    	// xz
    	extensionKind.put("xz", Kind.CONTAINERS);
    	// z
    	extensionKind.put("z", Kind.CONTAINERS);
    	// zip
    	extensionKind.put("zip", Kind.CONTAINERS);
    	// zoo
    	extensionKind.put("zoo", Kind.CONTAINERS);
    }

    /**
     * This must differ from every key in extensionKind. If "other" were ever added as a key it
     * would still not collide, because this value has a capital letter and lookups are
     * case-sensitive.
     */
    private static final String UNKNOWN = "Other";
}
