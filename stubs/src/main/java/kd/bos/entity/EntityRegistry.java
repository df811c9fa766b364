// Stand-in of the platform's metadata service: entity types read from the metadata files (stubs only, no platform API).
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;

/**
 * Reads the entity metadata files (format at the top of metadata/haos-entities.txt) from the class path:
 * the module's own entities and the platform's. An entity that no file declares is open: it is created on first use.
 */
public final class EntityRegistry {
    public static final String[] FILES = {"metadata/bos-entities.txt", "metadata/haos-entities.txt"};
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    static {
        DynamicObject.setTypeLookup(EntityRegistry::get);
    }

    private EntityRegistry() {
    }

    public static MainEntityType get(String entity) {
        ensureLoaded();
        return TYPES.computeIfAbsent(entity.toLowerCase(Locale.ROOT), MainEntityType::new);
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (String file : FILES) {
            InputStream in = EntityRegistry.class.getClassLoader().getResourceAsStream(file);
            if (in == null) {
                continue;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                parse(reader);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    /** Stubs only: declares entities written in the metadata files' format (tests). */
    public static synchronized void declare(String metadata) {
        ensureLoaded();
        try {
            parse(new BufferedReader(new StringReader(metadata)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parse(BufferedReader reader) throws IOException {
        Deque<DynamicObjectType> stack = new ArrayDeque<>();
        Deque<Integer> indents = new ArrayDeque<>();
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line);
            if (text.trim().isEmpty()) {
                continue;
            }
            int indent = text.length() - text.replaceAll("^\\s+", "").length();
            String[] words = text.trim().split("\\s+");
            if (indent == 0) {
                if (!"entity".equals(words[0])) {
                    throw new IllegalStateException("expected 'entity': " + line);
                }
                MainEntityType type = TYPES.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), MainEntityType::new);
                type.setName(words[1]);
                type.setTableName(words.length > 2 ? words[2] : words[1]);
                stack.clear();
                indents.clear();
                stack.push(type);
                indents.push(0);
                continue;
            }
            while (indents.peek() >= indent) {
                indents.pop();
                stack.pop();
            }
            DynamicProperty prop = property(words[0], words[1], words.length > 2 ? words[2] : null);
            if (prop instanceof OrgProp && words.length > 3) {
                ((OrgProp) prop).setOrgFunc(words[3]);
            }
            stack.peek().addProperty(prop);
            if ("entry".equals(words[1])) {
                DynamicObjectType item = new DynamicObjectType(words[0]);
                item.setTableName(words.length > 2 ? words[2] : words[0]);
                prop.setItemType(item);
                stack.push(item);
                indents.push(indent);
            }
        }
    }

    /** A property of the given kind; a multi-select reference gets its row type with fbasedataid. */
    public static DynamicProperty property(String name, String kind, String refEntity) {
        DynamicProperty prop;
        switch (kind) {
            case "ref":
                prop = "bos_org".equals(refEntity) ? new OrgProp(name, kind, refEntity) : new BasedataProp(name, kind, refEntity);
                break;
            case "mref":
                prop = new MulBasedataProp(name, kind, refEntity);
                DynamicObjectType item = new DynamicObjectType(name);
                item.addProperty(new BasedataProp("fbasedataid", "ref", refEntity));
                prop.setItemType(item);
                break;
            case "entry":
                prop = new EntryProp(name, kind, null);
                break;
            case "combo":
                prop = new ComboProp(name, "text", null);
                break;
            case "mltext":
                prop = new MuliLangTextProp(name, kind, null);
                break;
            default:
                prop = new DynamicProperty(name, kind, refEntity);
        }
        return prop;
    }
}
