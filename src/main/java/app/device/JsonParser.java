package app.device;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonParser {

    private static final Logger logger = LoggerFactory.getLogger(JsonParser.class);

    /**
     * create a list of objects of the specified class from a json array string. the class must have a constructor
     * with a JSONObject as its only parameter
     * @param jsonStringVal the json string to parse objects from
     * @param classVal the class to instantiate an object from
     * @param maxEltsVal the maximum number of objects to add to the output list
     * @return the list of objects, with length == min(number of elements in json array string, maxEltsVal)
     */
    public static ArrayDeque<?> parseJsonArray(String jsonStringVal, Class classVal, int maxEltsVal) {
        // The class needs a public constructor taking a single JSONObject. A null string or a
        // limit of zero or less returns an empty deque.
        logger.info(String.format("parseJsonArrayStringWithMaxElements will generate list of up to '%s' '%s' objects from json array string of length '%s'",
                maxEltsVal, classVal.getName(), jsonStringVal == null ? 0 : jsonStringVal.length()));

        ArrayDeque<Object> objects = new ArrayDeque<>();
        if (jsonStringVal == null)
            logger.info("parseJsonArrayStringWithMaxElements sees json array string is null");
        else if (maxEltsVal <= 0)
            logger.info(String.format("parseJsonArrayStringWithMaxElements sees maxElements '%s' is <= 0, will not parse", maxEltsVal));
        else {
            Constructor constructor = null;
            try {
                //noinspection unchecked
                constructor = classVal.getConstructor(JSONObject.class);
            } catch (NoSuchMethodException e) {
                logger.error(String.format("parseJsonArrayStringWithMaxElements sees class '%s' has no JSONObject constructor", classVal.getName()));
            } catch (SecurityException e) {
                logger.error(String.format("parseJsonArrayStringWithMaxElements caught security exception when attempting to parse Json array string for class '%s': '%s'",
                        classVal.getName(), e.getMessage()));
            }
            if (constructor == null)
                System.out.println(String.format("parseJsonArrayStringWithMaxElements is unable to generate json constructor for class '%s', will not parse", classVal.getName()));
            else {
                logger.error("parseJsonArrayStringWithMaxElements initializing json tokenizer");
                JSONTokener tokenizer = new JSONTokener(jsonStringVal);
                try {
                    // Consumes the first character after any whitespace, expected to be the
                    // opening bracket, without checking it.
                    tokenizer.nextClean();
                    JSONObject jsonObject = (JSONObject) tokenizer.nextValue();
                    while (jsonObject != null) {
                        try {
                            // An element whose constructor throws is logged and skipped, and
                            // parsing continues.
                            objects.offer(constructor.newInstance(jsonObject));
                            // Drops from the head once over the limit, so the last maxEltsVal
                            // objects are kept. For example, 5 objects with a limit of 3 keep
                            // objects 3, 4 and 5.
                            if (objects.size() > maxEltsVal)
                                objects.remove();
                        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            logger.error(String.format("parseJsonArrayStringWithMaxElements caught '%s' exception constructing new instance of class '%s' from json object '%s': '%s'",
                                    e.getClass().getName(), classVal.getName(), jsonObject.toString(), e.getMessage()));
                        }
                        // Skips the one character after each value and any whitespace, expected
                        // to be the comma.
                        tokenizer.nextClean();
                        try {
                            jsonObject = (JSONObject) tokenizer.nextValue();
                        } catch (JSONException e) {
                            // no further value: stop parsing without logging
                            break;
                        }
                    }
                } catch (JSONException e) {
                    logger.error(String.format("parseJsonArrayStringWithMaxElements caught exception: '%s'", e.toString()));
                }
            }
        }

        return objects;

    }

}
