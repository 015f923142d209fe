/*
 * Static readers that fetch a named property of an Instance and convert it to a String, int, long,
 * boolean, raw object, or to Artifact wrappers of referenced instances. Wrappers are built by
 * reflection and stored in the service's cache under the referenced instance's "id" property. The
 * cache is checked first, so reading the same reference again returns the same wrapper. Most
 * scalar readers return null, 0 or false for a null instance, a missing property or a null value.
 * The numeric readers return -1 when parsing fails.
 */
package at.jku.designspace.sdk.clientservice.utility;

import artifactapi.IArtifact;

import at.jku.designspace.sdk.clientservice.Artifact;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.ListProperty;
import at.jku.isse.designspace.sdk.core.model.Property;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * this class implements generic functions to access the properties of an instance.
 *
 */
public class AccessTools {

    /**
     * The value is cast, so a stored non-String throws ClassCastException rather than giving null.
     */
    @SuppressWarnings("unused")
    public static String accessString(Instance instance, String fieldName){
        if(instance == null){
            return null;
        }
        if(instance.hasProperty(fieldName)){
            Property p = instance.property(fieldName);
            if( p.value != null){
                return (String) p.value;
            }
        }
        return null;
    }

    /**
     * The value must be a decimal string: "42" gives 42 and "4x" gives -1. A stored "0" and an
     * absent value both give 0.
     */
    @SuppressWarnings("unused")
    public static int accessInteger(Instance instance, String fieldName){
        if(instance == null){
            return 0;
        }
        if(instance.hasProperty(fieldName)){
            Property p = instance.property(fieldName);
            if( p.value != null){
                try{
                    // Only NumberFormatException is caught, so a non-String value fails in the
                    // cast instead.
                    return Integer.parseInt( (String)p.value );
                }
                catch ( NumberFormatException ne ){
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * The cast unboxes a Boolean, so the value must be stored as a Boolean and not as a string
     * such as "true".
     */
    @SuppressWarnings("unused")
    public static boolean accessBoolean(Instance instance, String fieldName){
        if(instance == null){
            return false;
        }
        if(instance.hasProperty(fieldName)){
            Property p = instance.property(fieldName);
            if( p.value != null){
                return (boolean) p.value;
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static Object accessObject(Instance instance, String fieldName){
        if(instance == null){
            return null;
        }
        if(instance.hasProperty(fieldName)){
            Property p = instance.property(fieldName);
            if( p.value != null){
                return p.value;
            }
        }
        return null;
    }


    /**
     * Parses the string as a long, so "1500" gives 1500 and "abc" gives -1. A missing property or
     * a null value gives 0.
     */
    @SuppressWarnings("unused")
    public static long accessDateString(Instance instance, String fieldName){
        if(instance == null){
            return 0;
        }
        if(instance.hasProperty(fieldName)){
            Property p = instance.property(fieldName);
            if( p.value != null){
                String longTime = (String) p.value;
                try{
                    return Long.parseLong( longTime );
                } catch ( NumberFormatException ne){
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Follows a property that holds another Instance and returns that instance wrapped as
     * artifactType. A null instance, missing property, null reference or failed construction each
     * give null.
     */
    @SuppressWarnings({"unused", "unchecked"})
    public static <T extends Artifact> T accessArtifact(Instance instance, IInstanceService instanceService, String fieldName, Class<T> artifactType){
        if(instance == null){
            return null;
        }
        if(instance.hasProperty(fieldName)){
            Property p = instance.property(fieldName);
            Instance classInstance = (Instance) p.value;
            if( classInstance != null ){
                // The referenced instance must have an "id" property holding a String, since it is
                // the cache key.
                String id = (String) classInstance.property("id").get();

                //check if artifact already in Cache and if not, create a new one
                Optional <IArtifact> artifact_ = instanceService.searchInCache(id);
                if(artifact_.isPresent()){
                    // Because of erasure this unchecked cast does not verify the type; a cached
                    // wrapper of another class fails only where the caller uses it as T.
                    return (T) artifact_.get();
                }

                try{
                    // artifactType needs a public constructor taking (Instance, IInstanceService),
                    // because getConstructor finds public constructors only.
                    Constructor<?> constructor = artifactType.getConstructor(Instance.class, IInstanceService.class);
                    T artifact =  (T) constructor.newInstance(classInstance, instanceService);
                    // Caching before returning lets later reads of this id, here or in
                    // accessListOfArtifacts, reuse this wrapper.
                    instanceService.putIntoCache(id, artifact);
                    return artifact;
                } catch (NoSuchMethodException  e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Applies the same cache-or-construct path as accessArtifact to each list element and keeps
     * list order. instance must be non-null, because hasProperty is called on it directly.
     */
    @SuppressWarnings({"unchecked", "unused"})
    public static <T extends Artifact> List<T> accessListOfArtifacts(Instance instance, IInstanceService instanceService, String fieldName, Class<T> artifactType){
        ArrayList<T> artifacts = new ArrayList<>();

        if(instance.hasProperty(fieldName)){

            ListProperty listProperty = instance.propertyAsList(fieldName);
            if( listProperty != null ){

                // Each element must be an Instance with a String "id" property.
                List list = (List) listProperty.get();

                for (int i = 0; i<list.size(); i++){
                    Instance classInstance =  (Instance) list.get(i);
                    String id = (String) classInstance.property("id").get();

                    //checks if artifact already in Cache and if not create a new one.
                    Optional <IArtifact> artifact_ = instanceService.searchInCache(id);
                    if(artifact_.isPresent()){
                        artifacts.add( (T) artifact_.get());
                        // Skipping construction here means a cached wrapper is never replaced.
                        continue;
                    }

                    try{
                        Constructor<?> constructor = artifactType.getConstructor(Instance.class, IInstanceService.class );
                        T artifact =  (T) constructor.newInstance(classInstance, instanceService);
                        instanceService.putIntoCache(id, artifact);
                        artifacts.add(artifact);
                    } catch (NoSuchMethodException  e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
                return artifacts;
            }
        }
        // The result is never null: an absent property or a null ListProperty gives an empty list.
        return artifacts;
    }

    /**
     * Reads a list of entry instances, each with a "project" reference and a "status" string, as
     * a map from the project's identifier id to its status. Each project is wrapped as
     * projectClass through accessArtifact, so a cached wrapper is reused. Absent property gives an
     * empty map.
     */
    @SuppressWarnings("unused")
    public static <T extends Artifact> Map<String, String> accessUserDefinedMap(Instance instance, IInstanceService instanceService, String fieldName, Class<?> ownerClass, Class<T> projectClass){
        Map<String, String> map = new HashMap<>();
        if(instance != null && instance.hasProperty(fieldName)){
            // Each entry itself is the Instance passed to accessArtifact, so its "project"
            // property is resolved through the same cache.
            for (Object entry : instance.propertyAsList(fieldName)){
                T project = accessArtifact((Instance) entry, instanceService, "project", projectClass);
                if( project != null ){
                    // The status comes from accessString, so an entry without a status maps to
                    // null. A later entry for the same project id overwrites an earlier one.
                    map.put(project.getArtifactIdentifier().getId(), accessString((Instance) entry, "status"));
                }
            }
        }
        return map;
    }

}
