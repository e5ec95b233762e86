/*
 * Registers, as class-name strings, which fields carry Guice's @Inject annotation and which types
 * can be bound. Each fill method gets a collection owned by the caller and only adds to it. The
 * field map is keyed by annotation name, then class name, then field names. The same ten classes
 * are listed again in the injection-point set.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
        String annotationClassName;
        Set<String> fieldNameSet;
        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet;

        annotationClassName = "com.google.inject.Inject";
        mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
        if (mapClassWithInjectionNameToFieldSet == null) {
            mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);
        }

        // Each class needs its own new set; reusing one set would make every class share, and keep
        // growing, the same field names.
        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mBus");
        mapClassWithInjectionNameToFieldSet.put("com.ixlebex.idolinkz.fragment.TimelineFragment", fieldNameSet);

        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mBus");
        mapClassWithInjectionNameToFieldSet.put("com.ixlebex.idolinkz.RoomActivityPotrait", fieldNameSet);

        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mBus");
        mapClassWithInjectionNameToFieldSet.put("com.ixlebex.idolinkz.PrivateChatActivity", fieldNameSet);

        // This is the only class here with two injected fields, so its set holds both names.
        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mBus");
        fieldNameSet.add("privateChatHandler");
        mapClassWithInjectionNameToFieldSet.put("com.ixlebex.idolinkz.chat.ChatService", fieldNameSet);

        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mBus");
        mapClassWithInjectionNameToFieldSet.put("com.ixlebex.idolinkz.GoLiveRecordActivity", fieldNameSet);

        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mBus");
        mapClassWithInjectionNameToFieldSet.put("com.ixlebex.idolinkz.MainPageActivity", fieldNameSet);

        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mBus");
        mapClassWithInjectionNameToFieldSet.put("com.ixlebex.idolinkz.SearchUserActivity", fieldNameSet);

        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mBus");
        mapClassWithInjectionNameToFieldSet.put("com.ixlebex.idolinkz.MainActivity", fieldNameSet);

        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mBus");
        mapClassWithInjectionNameToFieldSet.put("com.ixlebex.idolinkz.RoomActivity", fieldNameSet);

        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("mBus");
        mapClassWithInjectionNameToFieldSet.put("com.ixlebex.idolinkz.fragment.FriendRequestFragment", fieldNameSet);

    }

    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {

    }

    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {

    }

    /**
     * Lists exactly the ten classes keyed in the field map. Adding to a HashSet ignores any name
     * the caller already holds.
     */
    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
        classesContainingInjectionPointsSet.add("com.ixlebex.idolinkz.fragment.TimelineFragment");
        classesContainingInjectionPointsSet.add("com.ixlebex.idolinkz.RoomActivityPotrait");
        classesContainingInjectionPointsSet.add("com.ixlebex.idolinkz.PrivateChatActivity");
        classesContainingInjectionPointsSet.add("com.ixlebex.idolinkz.chat.ChatService");
        classesContainingInjectionPointsSet.add("com.ixlebex.idolinkz.GoLiveRecordActivity");
        classesContainingInjectionPointsSet.add("com.ixlebex.idolinkz.MainPageActivity");
        classesContainingInjectionPointsSet.add("com.ixlebex.idolinkz.SearchUserActivity");
        classesContainingInjectionPointsSet.add("com.ixlebex.idolinkz.MainActivity");
        classesContainingInjectionPointsSet.add("com.ixlebex.idolinkz.RoomActivity");
        classesContainingInjectionPointsSet.add("com.ixlebex.idolinkz.fragment.FriendRequestFragment");

    }

    /**
     * Adds the bindable type names. Each FragmentManager variant is listed only when
     * FragmentUtil's matching flag is true, so either, both or neither may appear.
     */
    @Override
    public void fillBindableClasses(HashSet<String> injectedClasses) {
        injectedClasses.add("com.squareup.otto.Bus");
        injectedClasses.add("com.ixlebex.idolinkz.chat.PrivateChatHandler");

        if (FragmentUtil.hasNative)
            injectedClasses.add("android.app.FragmentManager");
        if (FragmentUtil.hasSupport)
            injectedClasses.add("android.support.v4.app.FragmentManager");

    }

}
