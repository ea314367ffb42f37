/*
 * Orders parameter package elements so that the elements named by an element's bind code are
 * appended before that element. sort calls existBind for each input element. existBind marks the
 * element as visiting and lets putBindIndex look up its bind code, recurse into the bound element
 * and add it. It then appends the element itself. The visiting list cuts binding cycles, and
 * addElement keeps the shared result list free of duplicates.
 */
package com.garrilin.mnk.controller.parameterPackage;

import android.text.TextUtils;

import com.garrilin.mnk.model.PackageElement;
import com.garrilin.mnk.model.parameter.Variable;

import java.util.ArrayList;
import java.util.List;

public class ImportParameterHelper {


    private List tempElements;
    /**
     * This list lives as long as the instance, so a second sort call on the same helper appends to
     * what the first produced.
     */
    private final List result = new ArrayList();//最终顺序的PackageElement数组
    /**
     * Holds the elements on the current recursion path; meeting one of them again returns at once,
     * which ends binding cycles.
     */
    private final List visiting = new ArrayList();
    private List tempVariables;
    String minBindCode;
    String maxBindCode;

    public List sort(List packageElements, List variables) {
        tempElements = packageElements;
        tempVariables = variables;
        for (int i = 0; i < tempElements.size(); i++) {
            PackageElement e = (PackageElement) packageElements.get(i);
            existBind(e, null);//顶层元素没有上一个绑定元素
        }
        return result;
    }

    //先加入与当前元素绑定的元素，再加入当前元素
    private void existBind(PackageElement element, PackageElement prePackageElement) {//存在绑定顺序
        if (visiting.contains(element)) {
            return;
        }
        visiting.add(element);
        //获取绑定参数
        putBindIndex(element, prePackageElement);
        visiting.remove(element);
        addElement(element);
    }

    /**
     * Takes at most one bind code, from the first variable whose address equals the element's: the
     * minimum value when isMinBinded, otherwise the maximum value when isMaxBinded. The code is
     * then parsed as an element address, so non-numeric text throws NumberFormatException.
     */
    private void putBindIndex(PackageElement element, PackageElement prePackageElement) {//绑定集合中插入确认顺序
        minBindCode = null;
        maxBindCode = null;
        for (int i = 0; i < tempVariables.size(); i++) {
            if (element.address == ((Variable) tempVariables.get(i)).getAddress()) {
                if (((Variable) tempVariables.get(i)).getIsMinBinded()) {
                    minBindCode = ((Variable) tempVariables.get(i)).getMinimumValue();
                } else if (((Variable) tempVariables.get(i)).getIsMaxBinded()) {
                    maxBindCode = ((Variable) tempVariables.get(i)).getMaximumValue();
                }
                break;
            }
        }
        if (TextUtils.isEmpty(minBindCode) && TextUtils.isEmpty(maxBindCode)) {
            return;
        }
        for (int i = 0; i < tempElements.size(); i++) {
            if (minBindCode != null && ((PackageElement) tempElements.get(i)).address == Integer.parseInt(minBindCode)) {
                // If A binds to B and B binds back to A, then while resolving B from A this adds A
                // directly instead of recursing, and the scan stops.
                if (prePackageElement != null && Integer.parseInt(minBindCode) == prePackageElement.address) {//与上一个地址相同，直接返回
                    addElement((PackageElement) tempElements.get(i));
                    return;
                }
                // Example: A at address 10 has min code "20", and B at 20 has no bind.
                // existBind(B, A) adds B, the next add is a duplicate, and existBind then adds A,
                // giving [B, A].
                existBind((PackageElement) tempElements.get(i), element);
                addElement((PackageElement) tempElements.get(i));
            }
            if (maxBindCode != null && ((PackageElement) tempElements.get(i)).address == Integer.parseInt(maxBindCode)) {
                if (prePackageElement != null && Integer.parseInt(maxBindCode) == prePackageElement.address) {//与上一个地址相同，直接返回
                    addElement((PackageElement) tempElements.get(i));
                    return;
                }
                existBind((PackageElement) tempElements.get(i), element);
                addElement((PackageElement) tempElements.get(i));
            }
        }
    }

    /**
     * The result keeps first-insertion order; repeated adds, compared by equals, are ignored.
     */
    private void addElement(PackageElement element) {
        if (result.contains(element)) {
            return;
        }
        result.add(element);
    }
}
