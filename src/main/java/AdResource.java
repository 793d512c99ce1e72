/*
 * Keeps downloaded ads on the device in three RMS record stores. MG_AD_META_DATA holds five
 * metadata strings, MG_AD_RECORDS holds one serialized header per ad, and MG_AD_RESSOURCES holds
 * the content blobs that headers point to by resourceRecordId. importData recreates all three from
 * one byte stream and links each header to its blob through a refId table. The find methods read
 * headers back, and loadResource fetches a header's blob. The static fields mirror the metadata in
 * memory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class AdResource {
    /**
     * The fields from here to resourceRecordId form the serialized header: toBytes writes them and
     * readHeader reads them in this order, so changing one method means changing the other.
     */
    public short resId           = -1;
    public short clientId        = -1;
    public short adSpaceId       = -1;
    public short parentId        = -1;
    public String content        = null;
    public short contentType     = -1;
    public short priority        = -1;
    /**
     * This is the record id of the ad's blob in MG_AD_RESSOURCES; importData leaves it at -1 when
     * no resource block carries the ad's refId.
     */
    public short resourceRecordId= -1;

    /**
     * recordId, refId and data are not serialized. recordId is the ad's id in MG_AD_RECORDS, set
     * by the find methods and needed by saveRecord. refId only links ads to blobs during
     * importData, and data holds the blob after loadResource.
     */
    public short recordId        = -1;
    public short refId           = -1;
    public byte[] data           = null;


    /**
     * These defaults are also what clearAll and a failed loadMetaData restore.
     */
    public static String expiryDate = null;
    public static int adCount       = -1;
    public static String packageId  = null;
    public static int gamesPlayed   = 0;
    public static String lastUpdate = null;

    public static String getExpiryDate() {
        return expiryDate;
    }
    
    /**
     * On a short or malformed record this returns false, with the fields read so far already
     * overwritten and the rest unchanged; the callers here ignore the result.
     */
    private boolean readHeader(byte[] b) {
        try {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);

        this.resId              = dis.readShort();
        this.clientId           = dis.readShort();
        this.adSpaceId          = dis.readShort();
        this.parentId           = dis.readShort();
        this.content            = dis.readUTF();
        this.contentType        = dis.readShort();
        this.priority           = dis.readShort();
        this.resourceRecordId   = dis.readShort();

        dis.close();

        return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null content makes writeUTF throw, so this returns null; importData then skips the ad, and
     * saveRecord hits an exception that it swallows.
     */
    private byte[] toBytes() {
        try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeShort(this.resId);
        dos.writeShort(this.clientId);
        dos.writeShort(this.adSpaceId);
        dos.writeShort(this.parentId);
        dos.writeUTF(this.content);
        dos.writeShort(this.contentType);
        dos.writeShort(this.priority);
        dos.writeShort(this.resourceRecordId);

        dos.close();

        return baos.toByteArray();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any failure, including a resourceRecordId of -1, leaves data as it was. Because the store is
     * opened with create true, a missing store is created empty instead of being reported.
     */
    public final void loadResource() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("MG_AD_RESSOURCES", true);
            this.data = recordStore.getRecord(this.resourceRecordId);
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static void loadMetaData() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("MG_AD_META_DATA", false);
            // With any record count other than five, the static fields are left as they were.
            // Reading fixed ids 1 to 5 works because importData adds these records to a store that
            // clearAll has just recreated.
            if (recordStore.getNumRecords() == 5) {
                // The records are read in the order importData writes them: expiry date, package
                // id, games played, last update, ad count.
                AdResource.expiryDate = new String(recordStore.getRecord(1));
                AdResource.packageId = new String(recordStore.getRecord(2));
                AdResource.gamesPlayed = Integer.parseInt(new String(recordStore.getRecord(3)));
                AdResource.lastUpdate = new String(recordStore.getRecord(4));
                AdResource.adCount = Integer.parseInt(new String(recordStore.getRecord(5)));
            }
        } catch (Exception e) {
           // A missing store, which throws because create is false, also lands here, as does a
           // parse failure part way through; fields set from earlier records are reset too.
           AdResource.expiryDate = null;
           AdResource.adCount = -1;
           AdResource.packageId = null;
           AdResource.gamesPlayed = 0;
           AdResource.lastUpdate = null;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * With recordId still at -1 (an ad not obtained from a find method) or a null from toBytes,
     * the exception is swallowed and nothing is written.
     */
    public final void saveRecord() {
        RecordStore recordStore = null;
        try {
            byte[] b = this.toBytes();
            recordStore = RecordStore.openRecordStore("MG_AD_RECORDS", true);
            recordStore.setRecord(this.recordId,b,0,b.length);
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A record matches only if every pair in the query matches, since matchCount must equal the
     * number of pairs. For "adSpaceId=3&clientId=7", a record with adSpaceId 3 and clientId 7
     * scores 2 and is added. An unknown key, or a value of -1, adds a pair that can never score,
     * so then nothing matches. A value outside the short range throws NumberFormatException to the
     * caller, because parsing runs before the try.
     */
    public static void findRecords(String query, Vector results) {
        int adSpaceId = -1, clientId = -1, parentId = -1, resId = -1;

        String[] queryEntries = GolfCanvas.splitString(query, "&");

        for(int i = 0; i < queryEntries.length; i++) {
            String[] queryEntry = GolfCanvas.splitString(queryEntries[i], "=");
            if(queryEntry[0].equals("adSpaceId"))  adSpaceId = Short.parseShort(queryEntry[1]);
            if(queryEntry[0].equals("clientId"))   clientId = Short.parseShort(queryEntry[1]);
            if(queryEntry[0].equals("parentId"))   parentId = Short.parseShort(queryEntry[1]);
            if(queryEntry[0].equals("resId"))      resId = Short.parseShort(queryEntry[1]);
        }

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("MG_AD_RECORDS", true);

            int matchCount = 0;
            int numRecords = recordStore.getNumRecords();
            // The scan assumes contiguous ids. A getRecord failure ends it through the catch, and
            // the matches already in results are kept.
            for(int i = 1; i <= numRecords; i++) {
                matchCount = 0;
                AdResource ad = new AdResource();
                ad.readHeader(recordStore.getRecord(i));
                ad.recordId = (short) i;
                
                if(adSpaceId != -1 && ad.adSpaceId == adSpaceId) matchCount += 1;
                if(clientId  != -1 && ad.clientId == clientId) matchCount += 1;
                if(parentId  != -1 && ad.parentId == parentId) matchCount += 1;
                if(resId     != -1 && ad.resId == resId) matchCount += 1;

                if(matchCount == queryEntries.length) {
                    // Each ad with contentType 3 is put ahead of those found before it, so these
                    // ads end up first, in reverse record order.
                    if(ad.contentType == 3) {
                        results.insertElementAt(ad, 0);
                    }
                    else {
                        results.addElement(ad);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static AdResource findBySpace(int spaceId) {
        return findRecord(spaceId, -1);
    }

    /**
     * A spaceId of 0 or more selects by space; otherwise a recordId of 0 or more selects by id;
     * otherwise the result is null. Every failure, including an empty space or an unknown id, is
     * caught and gives null.
     */
    public static AdResource findRecord(int spaceId, int recordId) {
        AdResource chosenAd = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("MG_AD_RECORDS", true);

            if(spaceId > -1) {
                Vector spaceResources = new Vector();
                short max = -1;//initialize with a priority that is lower than any other record in the rs

                int numRecords = recordStore.getNumRecords();
                for(int i = 1; i <= numRecords; i++) {
                    AdResource ar = new AdResource();
                    ar.readHeader(recordStore.getRecord(i));
                    ar.recordId = (short) i;
                    if(ar.adSpaceId == spaceId) spaceResources.addElement(ar);
                }

                if(spaceResources.size() > 0) {
                    // walk while priorities do not drop; take the first ad where they do
                    for(int i = 0; i < spaceResources.size(); i++) {
                        AdResource adr = (AdResource) spaceResources.elementAt(i);
                        // A priority of 0 or less also stops the walk. Priorities 2, 3, 1 set max
                        // to 2, then 3, and then the third ad is chosen. If the first priority is
                        // 0, the first ad is chosen, as happens for all imported ads. Rising
                        // priorities such as 2, 3 never stop the walk and fall back to the first
                        // ad.
                        if(adr.priority >= max && adr.priority > 0) {
                            max = adr.priority;
                        }
                        else {
                            chosenAd = adr;
                            break;
                        }
                    }

                    if(chosenAd == null) {
                        chosenAd = (AdResource) spaceResources.elementAt(0);
                    }
                }
                else {
                    throw new RuntimeException("No AdResource found with spaceId="+spaceId);
                }
            }
            else if(recordId > -1) {
                AdResource ar = new AdResource();
                // The readHeader result is not checked, so an unreadable record yields an ad whose
                // unread fields keep their defaults.
                ar.readHeader(recordStore.getRecord(recordId));
                ar.recordId = (short) recordId;
                chosenAd = ar;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
        return chosenAd;
    }

    /**
     * Each delete has its own try, so a missing store does not stop the others, and a failed
     * delete leaves that store's records in place.
     */
    public static void clearAll() {
        try {
            RecordStore.deleteRecordStore("MG_AD_RESSOURCES");
        } catch (Exception ex) {}
        try {
            RecordStore.deleteRecordStore("MG_AD_RECORDS");
        } catch (Exception ex) {}
        try {
            RecordStore.deleteRecordStore("MG_AD_META_DATA");
        } catch (Exception ex) {}

        expiryDate   = null;
        adCount = -1;
        packageId     = null;
        gamesPlayed    = 0;
        lastUpdate    = null;
    }

    /**
     * After the header, the stream holds each ad as separator, resId, clientId, adSpaceId and
     * parentId shorts, UTF content, a contentType byte, a refId short and a separator. Then come a
     * separator and a short resource count, then each resource as separator, ref short, int
     * length, that many bytes and a separator, and finally one more separator.
     */
    public static int importData(byte[] data) {
        RecordStore rsRes = null, rsRec = null, rsMeta = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bais);

            // The old stores go first, so the new records get ids from 1, which loadMetaData and
            // getSummaries rely on.
            AdResource.clearAll();
            rsRes  = RecordStore.openRecordStore("MG_AD_RESSOURCES", true);
            rsRec  = RecordStore.openRecordStore("MG_AD_RECORDS", true);
            rsMeta = RecordStore.openRecordStore("MG_AD_META_DATA", true);

            // The stream starts with four UTF strings (client id, user id, expiry date, package id) followed by
            // a short ad count.
            input.readUTF(); // client id, not used
            ScoreService.userId        = input.readUTF();
            expiryDate   = input.readUTF();
            packageId     = input.readUTF();
            gamesPlayed    = 0;
            // lastUpdate records the import time; it is not read from the stream.
            lastUpdate    = ScoreService.formatTimestamp(new Date(System.currentTimeMillis()));
            adCount = input.readShort();

            String adCountText = String.valueOf(adCount);

            // These are added in the order loadMetaData reads them back as ids 1 to 5.
            rsMeta.addRecord(expiryDate.getBytes(), 0, expiryDate.getBytes().length);
            rsMeta.addRecord(packageId.getBytes(), 0, packageId.getBytes().length);
            rsMeta.addRecord(String.valueOf(gamesPlayed).getBytes(), 0, String.valueOf(gamesPlayed).getBytes().length);
            rsMeta.addRecord(lastUpdate.getBytes(), 0, lastUpdate.getBytes().length);
            rsMeta.addRecord(adCountText.getBytes(), 0, adCountText.getBytes().length);

            //read resource meta data

            AdResource[] adRes = new AdResource[adCount];
            Hashtable reference = new Hashtable();

            for(int i = 0; i < adCount; i++) {
                input.readByte(); // separator

                short read_resId           = input.readShort();
                short read_clientId        = input.readShort();
                short read_adSpaceId       = input.readShort();
                short read_parentId        = input.readShort();
                String read_content        = input.readUTF();
                byte read_contentType      = input.readByte();
                short read_refId           = input.readShort();
                input.readByte(); // separator

                adRes[i] = new AdResource();
                adRes[i].resId              = read_resId;
                adRes[i].clientId           = read_clientId;
                adRes[i].adSpaceId          = read_adSpaceId;
                adRes[i].parentId           = read_parentId;
                adRes[i].content            = read_content;
                adRes[i].contentType        = read_contentType;
                adRes[i].priority           = 0;
                adRes[i].resourceRecordId   = -1;
                adRes[i].refId              = read_refId;

                // Every refId starts mapped to -1, which an ad keeps if no resource names it. Ads
                // that share a refId share one entry, and so one blob.
                reference.put(new Integer(adRes[i].refId), new Integer(-1));
            }

            input.readByte(); // separator

            short resCount = input.readShort();

            for(int i = 0; i < resCount; i++) {
                input.readByte(); // separator

                short ref  = input.readShort();

                int embeddedLength = input.readInt();
                // On a byte-array stream, available() is the exact number of unread bytes, so a
                // length past the end fails here before any array is allocated.
                if(embeddedLength < 0 || embeddedLength > input.available()) {
                    throw new Exception("Invalid embedded length=" + embeddedLength);
                }

                byte[] content = new byte[embeddedLength];
                input.read(content,0,embeddedLength);

                input.readByte(); // separator

                // The blob is stored before its ref is checked, so a bad ref leaves stored blobs
                // behind until the failure path calls clearAll.
                int resourceRecordId = rsRes.addRecord(content, 0, embeddedLength);

                if(reference.containsKey(new Integer(ref))) {
                    // A ref that repeats across resources keeps the record id of the last one.
                    reference.put(new Integer(ref), new Integer(resourceRecordId));
                }
                else {
                    throw new Exception("RefId not found at all in previous block. missing ref-id=" + ref);
                }
            }

            input.readByte(); // separator

            for(int i = 0; i < adRes.length; i++) {
                int refId = adRes[i].refId;
                int resourceRecordId = ((Integer) reference.get(new Integer(refId))).intValue();
                adRes[i].resourceRecordId = (short) resourceRecordId;

                // Headers are added in stream order, so ad i gets record id i+1 unless an earlier
                // toBytes returned null.
                byte[] b = adRes[i].toBytes();

                if(b != null) {
                    rsRec.addRecord(b, 0, b.length);
                }
            }
            
            // The finally block closes the stores before this value is returned; on success the
            // clearAll below is skipped.
            return adCount;
        }
        catch(Exception e) {
        }
        finally {
            try {
                if(rsRes  != null) try { rsRes.closeRecordStore(); }  catch(Exception e) {}
                if(rsRec  != null) try { rsRec.closeRecordStore(); }  catch(Exception e) {}
                if(rsMeta != null) try { rsMeta.closeRecordStore(); } catch(Exception e) {}
            }
            catch(Exception e) {
            }
        }
        // Reached only on failure; the stores are closed now, so they can be deleted.
        AdResource.clearAll();
        return -1;
    }

    /**
     * Builds "clientId|adSpaceId|priority" strings, e.g. "7|3|0", for record ids 1 to the
     * in-memory adCount. Where findRecord returns null, the entry stays null. Each lookup reopens
     * and closes MG_AD_RECORDS.
     */
    public static String[] getSummaries() {
        if(AdResource.adCount > 0) {
            String[] summaries = new String[AdResource.adCount];
            for(int i = 1; i <= AdResource.adCount; i++) {
                try {
                    AdResource ar = AdResource.findRecord(-1,i);
                    if(ar != null) {
                        summaries[i-1] = ar.clientId + "|" + ar.adSpaceId + "|" + ar.priority;
                    }
                }
                catch(Exception e) {
                    summaries[i-1] = "-1|-1|-1";
                }
            }
            return summaries;
        }
        return new String[0];
    }

    /**
     * The result is in whole hours, truncated toward zero: 5,400,000 ms gives 5400 s, then 90 min,
     * then 1; with the arguments swapped it gives -1.
     */
    public static int hoursBetween(long date1, long date2) {
        long elapsedMillis = date2 - date1;
        long seconds = elapsedMillis / 1000;
        long minutes = seconds / 60;
        long hours   = minutes / 60;
        return (int) hours;
    }

    /*
        MMDDYYYYhhmmss
    */
    public static Date parseDate(String raw) {
        try {
            String month = raw.substring(0,2);
            String day   = raw.substring(2,4);
            String year  = raw.substring(4,8);
            String hour  = raw.substring(8,10);
            String min   = raw.substring(10,12);
            String sec   = raw.substring(12,14);

            // The calendar starts at the current time, so milliseconds keep their current value.
            // Calendar.MONTH is zero-based, hence the minus one.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.MONTH, Integer.parseInt(month)-1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            c.set(Calendar.YEAR, Integer.parseInt(year));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            c.set(Calendar.MINUTE, Integer.parseInt(min));
            c.set(Calendar.SECOND, Integer.parseInt(sec));
            return c.getTime();
        }
        catch(Exception e) {
        }
        // Any failure, including a null or too short string, returns the current time rather than
        // null.
        return new Date();
    }
}
