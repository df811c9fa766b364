// Stand-in of the platform's ORM entry point: id generation.
package kd.bos.orm;

import kd.bos.id.ID;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entity, int count) {
        return ID.genLongIds(count);
    }

    public String genStringId(String entity) {
        return ID.genStringId();
    }

    public String[] genStringIds(String entity, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genStringId();
        }
        return ids;
    }
}
