/*
 * Resolves rule references in the titles and visibility strings of widget settings descriptors.
 * processWidgets and processWidget walk the app's descriptors and their options, and
 * processDescriptor stores the processed strings. For each "@rule:'id'" reference, resolveRules
 * looks up the rule, has resolveSchemaReferences put the widget's current setting values in place
 * of its "@schema:'id'" references, and evaluates the result with a jeval Evaluator. A numeric
 * result picks the rule's success or failed text, and any other result is inserted with its quotes
 * removed.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import util.Logger;

import android.text.TextUtils;

import net.sourceforge.jeval.Evaluator;

import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.jeval.EvaluationException;

public abstract class WidgetSettingsDescriptorRuleHelper {

    private static final Pattern RULE_PATTERN = Pattern.compile("(@rule:'([^']*)')");
    /**
     * Same shape as rule references; group 2 is the schema property id.
     */
    private static final Pattern SCHEMA_PATTERN = Pattern.compile("(@schema:'([^']*)')");

    /**
     * A span of the source string, from start up to but not including end, and the text to put in
     * its place.
     */
    private static final class RuleReplacement {
        final int start;
        final int end;
        final String replacement;

        RuleReplacement(final int start, final int end, final String replacement) {
            this.start = start;
            this.end = end;
            this.replacement = replacement;
        }

    }

    /**
     * Each rule reference becomes text: an unknown rule id, an empty expression or a failed
     * evaluation gives the empty string. The app's rule list must not be null, because
     * findRuleById calls size() on it.
     */
    private static String resolveRules(
            final DeviceApp deviceApp,
            final DeviceAppWidget appWidget,
            final String value) {
        List<WidgetSettingsDescriptorRule> rules = deviceApp.getSettingsDescriptorRules();
        Matcher matcher = RULE_PATTERN.matcher(value);

        Evaluator evaluator = new Evaluator();
        LinkedList<RuleReplacement> replacements = new LinkedList<>();
        while (matcher.find()) {
            String ruleId = matcher.group(2);
            WidgetSettingsDescriptorRule foundRule = findRuleById(rules, ruleId);
            String ruleValue = "";
            if (foundRule != null) {
                String expression = resolveSchemaReferences(deviceApp, appWidget, foundRule);
                if (!expression.isEmpty()) {
                    try {
                        ruleValue = evaluator.evaluate(expression);
                    } catch (EvaluationException e) {
                        // After a failure ruleValue is still empty, so parseFloat below throws and
                        // the empty string is kept.
                        Logger.logError("WidgetSettingsDescriptorRuleHelper", "getValueWithRule() "
                                + "Expression: " + expression, e);
                    }
                    try {
                        // Any non-zero number selects the success text and zero selects the failed
                        // text; for example "1" gives success and "0" gives failed.
                        float numValue = Float.parseFloat(ruleValue);
                        ruleValue = (numValue == 0) ? foundRule.getResultFailed() : foundRule.getResultSuccess();
                    } catch (final NumberFormatException ignore) {
                        // non-numeric result: strip surrounding single quotes, if any
                        if (!ruleValue.isEmpty() && ruleValue.charAt(0) == '\''
                                && ruleValue.charAt(ruleValue.length() - 1) == '\'') {
                            // For example, "'abc'" becomes "abc" and "'O''Brien'" "O'Brien".
                            ruleValue = ruleValue.substring(1, ruleValue.length() - 1).replace("''", "'");
                        }
                    }
                }
            }

            // Offsets refer to the unmodified value, which is why the replacements are applied
            // from the end.
            replacements.add(new RuleReplacement(matcher.start(), matcher.end(), ruleValue));
        }

        // replace from the end so that earlier offsets stay valid
        StringBuilder str = new StringBuilder(value);
        // With matches at 0–10 and 15–25, replacing the first one with shorter text would move the
        // second, so the later span is replaced first.
        Iterator<RuleReplacement> i =  replacements.descendingIterator();
        while (i.hasNext()) {
            RuleReplacement ruleReplacement = i.next();
            str.replace(ruleReplacement.start, ruleReplacement.end, ruleReplacement.replacement);
        }

        return str.toString();
    }

    /**
     * Does nothing when the app has no widgets; otherwise each widget is processed in list order.
     */
    public static void processWidgets(final DeviceApp deviceApp) {
        List<DeviceAppWidget> widgets = deviceApp.getWidgets();
        if (widgets == null || widgets.isEmpty()) {
            return;
        }

        for (int i = 0; i < widgets.size(); i++) {
            DeviceAppWidget appWidget = widgets.get(i);
            processWidget(deviceApp, appWidget);
        }
    }

    /**
     * Only descriptors and their direct options are processed; options nested inside options are
     * not visited.
     */
    public static void processWidget(
            final DeviceApp deviceApp,
            final DeviceAppWidget appWidget) {
        List<WidgetSettingsDescriptor> descriptors = deviceApp.getSettingsDescriptor();
        if (descriptors == null || descriptors.isEmpty()) {
            return;
        }

        int size = descriptors.size();
        for (int i = 0; i < size; i += 1) {
            WidgetSettingsDescriptor descriptor = descriptors.get(i);
            processDescriptor(deviceApp, appWidget, descriptor);
            List<WidgetSettingsDescriptor> options = descriptor.getOptions();
            if (options != null) {
                for (int j = 0; j < options.size(); j++) {
                    WidgetSettingsDescriptor option = options.get(j);
                    processDescriptor(deviceApp, appWidget, option);
                }
            }
        }

    }

    public static void processDescriptor(
            final DeviceApp deviceApp,
            final DeviceAppWidget appWidget,
            final WidgetSettingsDescriptor descriptor) {
        String title = descriptor.getTitle();
        if (!TextUtils.isEmpty(title) && title.contains("@rule:")) {
            String resolved = WidgetSettingsDescriptorRuleHelper.resolveRules(deviceApp, appWidget, title);
            descriptor.setTitleProcessed(resolved);
        } else {
            descriptor.setTitleProcessed(title);
        }

        String visibility = descriptor.getVisibility();
        if (!TextUtils.isEmpty(visibility) && visibility.contains("@rule:")) {
            String resolved = WidgetSettingsDescriptorRuleHelper.resolveRules(deviceApp, appWidget, visibility);
            descriptor.setVisibilityProcessed(resolved);
        } else {
            descriptor.setVisibilityProcessed(visibility);
        }
    }

    /**
     * Returns the first rule whose id equals the name, or null; the name comes from a regex group,
     * so it is never null but may be empty.
     */
    private static WidgetSettingsDescriptorRule findRuleById(final List<WidgetSettingsDescriptorRule> rules, final String ruleName) {
        int rulesSize = rules.size();
        for (int i = 0; i < rulesSize; i += 1) {
            WidgetSettingsDescriptorRule next = rules.get(i);
            if (ruleName.equals(next.getId())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Matches on the property's own id, not on its map key, and returns the whole entry so the
     * caller can use the key to look up the widget setting. If several properties share an id, the
     * one found first in the map's iteration order is returned.
     */
    private static Map.Entry<String, WidgetSettingsSchemaProperty> findPropertyById(final Map<String, WidgetSettingsSchemaProperty> schemaProperties, final String id) {
        Set<Map.Entry<String, WidgetSettingsSchemaProperty>> entries = schemaProperties.entrySet();
        for (Map.Entry<String, WidgetSettingsSchemaProperty> next : entries) {
            if (id.equals(next.getValue().getId())) {
                return next;
            }
        }
        return null;
    }

    private static String resolveSchemaReferences(
            final DeviceApp app,
            final DeviceAppWidget appWidget,
            final WidgetSettingsDescriptorRule rule) {
        String result = rule.getRule();
        if (TextUtils.isEmpty(result)) {
            return "";
        } else if (!result.contains("@schema:")) {
            return result;
        }

        // boolean literals outside of double quotes become 0 / 1
        result = result.replaceAll("(?!\\B\"[^\"]*)(false)(?![^\"]*\"\\B)", "0");
        result = result.replaceAll("(?!\\B\"[^\"]*)(true)(?![^\"]*\"\\B)", "1");

        WidgetSettingsSchema appSettingsSchema = app.getSettingsSchema();
        Map<String, WidgetSettingsSchemaProperty> schemaProperties = null;
        if (appSettingsSchema != null) {
            schemaProperties = appSettingsSchema.getProperties();
        }
        // With no schema every reference matches nothing, so each one becomes ''.
        if (schemaProperties == null) {
            schemaProperties = new HashMap<>();
        }

        Matcher matcher = SCHEMA_PATTERN.matcher(result);
        List<RuleReplacement> replacements = new ArrayList<>();
        while (matcher.find()) {
            String propertyName = matcher.group(2);
            // An empty id such as "@schema:''" is skipped, so that text stays in the expression.
            if (TextUtils.isEmpty(propertyName)) {
                continue;
            }

            String ruleValue;
            Map.Entry<String, WidgetSettingsSchemaProperty> entry = findPropertyById(schemaProperties, propertyName);
            if (entry != null) {
                Object fieldValue;
                Map<String, Object> settings = appWidget.getSettings();
                if (settings != null) {
                    // Widget settings are keyed by the schema map key, not by the property id.
                    fieldValue = settings.get(entry.getKey());
                } else {
                    fieldValue = null;
                }

                String type = entry.getValue().getType();
                // A "NULL" type is inferred from the first enum entry: a String makes it "string"
                // and a Number makes it "integer"; otherwise it stays "NULL" and becomes ''.
                if ("NULL".equals(type)) {
                    List<Object> objectList = entry.getValue().getEnum();
                    if (objectList != null && !objectList.isEmpty()) {
                        Object obj = objectList.get(0);
                        if (obj instanceof String) {
                            type = "string";
                        } else if (obj instanceof Number) {
                            type = "integer";
                        }
                    }
                }

                if ("NULL".equals(type)) {
                    ruleValue = "''";
                } else {
                    switch (type) {
                        case "boolean":
                            boolean value = false;
                            // A Boolean is used as it is, and a String is parsed by
                            // Boolean.valueOf, so "TRUE" gives 1; null or any other type gives 0.
                            if (fieldValue instanceof Boolean) {
                                value = (Boolean) fieldValue;
                            } else if (fieldValue instanceof String) {
                                value = Boolean.valueOf((String) fieldValue);
                            }
                            ruleValue = value ? "1" : "0";
                            break;

                        case "integer":
                            if (fieldValue != null) {
                                // Inserted as toString gives it, for example 5 as "5"; a missing
                                // value becomes 0.
                                ruleValue = fieldValue.toString();
                            } else {
                                ruleValue = "0";
                            }
                            break;

                        default:
                            if (fieldValue != null) {
                                // For example, the value abc becomes 'abc', so the evaluator
                                // treats it as a string literal; a quote in it is doubled, as in
                                // 'O''Brien', and undoubled again in the result.
                                ruleValue = "'" + fieldValue.toString().replace("'", "''") + "'";
                            } else {
                                ruleValue = "''";
                            }
                            break;
                    }
                }
            } else {
                // An id with no matching property becomes an empty string literal.
                ruleValue = "''";
            }
            replacements.add(new RuleReplacement(matcher.start(), matcher.end(), ruleValue));
        }

        // Reversed so the later spans are replaced first and earlier offsets stay valid.
        Collections.reverse(replacements);
        StringBuilder str = new StringBuilder(result);
        for (int i = 0; i < replacements.size(); i++) {
            RuleReplacement ruleReplacement = replacements.get(i);
            str.replace(ruleReplacement.start, ruleReplacement.end, ruleReplacement.replacement);
        }

        return str.toString();
    }

}
