/*
 * Holds the current service's node in a call chain: the inherited appId and id, plus the callers,
 * with the nearest caller first and the root last. One constructor path reads a caller's
 * session-info string of the form "numbers:elements" through initialize; the other uses
 * recoveryFromChildInfo to rebuild this node from a string that toString produced earlier.
 * toString writes "layer,invocationCount:appId^id,callers", which both parsers read. Parse errors
 * are logged, not thrown, so any field not yet set keeps its default.
 */
package com.drarenor.app.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 當前執行的服務鏈相關資料內容
 */
public class DWServiceChainCurrentElement extends DWServiceChainTraceElement {
    private static Log log = LogFactory.getLog(DWServiceChainCurrentElement.class);

    /**
     * 祖先節點
     */
    private List<DWServiceChainTraceElement> callerStacks;

    /**
     * 父節點的層級，-1 表示沒有父節點
     */
    private int parentLayer = -1;

    /**
     * 自己為同層節點中的第N次呼叫
     */
    private int selfSeq = 0;

    /**
     * 在某個執行緒內調用的次數; 例如 A 服務調用 A 服務 1 次, 第二個 A 服務的 invocationCount = 1;
     */
    private int invocationCount = 0;

    /**
     * 一般的服務初始化，使用自己的 appId 並產生 id 及初始化 selfSeq 為 0
     *
     * @param selfAppId         服務自己的 appId
     * @param sessionInfoString Header sessionInfo 格式字串
     */
    public DWServiceChainCurrentElement(String selfAppId, String sessionInfoString) {
        // Passes false, so the header is read by initialize as a caller's chain, and this node
        // keeps its freshly generated id.
        this(selfAppId, false, sessionInfoString);
    }

    /**
     * 還原從呼叫端回傳的資料或是一般的服務初始化，使用自己的 appId 並產生 id 及初始化 selfSeq 為 0
     *
     * @param selfAppId            服務自己的 appId
     * @param recoveryFromChildInfo 還原資料
     * @param sessionInfoString    sessionInfo 格式字串
     */
    public DWServiceChainCurrentElement(String selfAppId, boolean recoveryFromChildInfo, String sessionInfoString) {
        // The superclass sets appId and a random UUID id; only the recovery path replaces that id
        // with the parsed one.
        super(selfAppId);
        if (recoveryFromChildInfo)
            this.recoveryFromChildInfo(sessionInfoString);
        else
            this.initialize(sessionInfoString);
    }

    /**
     * 初始化基本資料
     *
     * @param childSessInfoString Header sessionInfo 格式字串
     */
    private void recoveryFromChildInfo(String childSessInfoString) {
        try {
            if (childSessInfoString == null) {
                callerStacks = Collections.emptyList();
            } else {
                // With no colon, substring(0) reads the whole string as elements, and the later
                // substring(0, -1) throws into the catch. Layer and count then stay at their
                // defaults.
                int colonIndex = childSessInfoString.indexOf(":");
                String selfAndParentListString = childSessInfoString.substring(colonIndex + 1);
                List<String> selfAndParentList = Arrays.asList(selfAndParentListString.split(","));
                if (selfAndParentList.size() > 0) {
                    callerStacks = Arrays.asList(selfAndParentListString.split(","))
                            .stream()
                            .map(part -> DWServiceChainTraceElement.parse(part))
                            .collect(Collectors.toList());
                    // 第一個元素為自己的 appId 與 id
                    DWServiceChainTraceElement selfElement = callerStacks.remove(0);
                    this.id = selfElement.id;

                    // A mismatch only logs a warning; the parsed id is still adopted on the line
                    // above.
                    if (!selfElement.getAppId().equalsIgnoreCase(this.getAppId())) {
                        log.warn(String.format("recoveryFromChildInfo appId[%s] is different from current[%s]!", selfElement.getAppId(), this.getAppId()));
                    }

                    String childInvocationInfo = childSessInfoString.substring(0, colonIndex);
                    String[] infos = childInvocationInfo.split(",");
                    // Example: "2,1:A^x,B^y" gives parentLayer 1, getLayer() 2, invocationCount 1,
                    // id x and callerStacks [B^y]. A leading 0 gives parentLayer -1 and getLayer() 0.
                    this.parentLayer = Integer.parseInt(infos[0]) - 1; // 自己本身的層級 = 新的父節點 + 1;
                    this.invocationCount = Integer.parseInt(infos[1]);
                }
            }
        } catch (Exception e) {
            log.error(String.format("childSessInfoString is not correct -> %s", childSessInfoString), e);
        }
    }

    /**
     * 初始化基本資料
     *
     * @param sessionInfoString Header sessionInfo 格式字串
     */
    private void initialize(String sessionInfoString) {
        // Example: "1,3:B^y,C^z" gives parentLayer 1 (getLayer() 2), selfSeq 3 and callerStacks
        // [B^y, C^z], while the id stays the new UUID. Fed with toString output, the sender's
        // layer becomes this parentLayer and its invocationCount becomes this selfSeq.
        try {
            if (sessionInfoString == null) {
                // A null header makes this node a root: the stack is empty, getLayer() is 0 and
                // getRoot() returns this.
                callerStacks = Collections.emptyList();
            } else {
                int colonIndex = sessionInfoString.indexOf(":");
                String parentList = sessionInfoString.substring(colonIndex + 1);
                callerStacks = Arrays.asList(parentList.split(","))
                        .stream()
                        .map(part -> DWServiceChainTraceElement.parse(part))
                        .collect(Collectors.toList());
                String parentInvocationInfo = sessionInfoString.substring(0, colonIndex);
                String[] infos = parentInvocationInfo.split(",");
                this.parentLayer = Integer.parseInt(infos[0]);
                this.selfSeq = Integer.parseInt(infos[1]);
            }
        } catch (Exception e) {
            log.error(String.format("sessionInfoString is not correct -> %s", sessionInfoString), e);
        }
    }

    /**
     * 取得父節點 ID，若自己是根節點，則回傳 null
     *
     * @return 父節點 ID
     */
    public String getParentId() {
        // Reads index 0, which is the nearest caller, not the root.
        DWServiceChainTraceElement parent = this.getParent();
        return parent == null ? null : parent.getId();
    }

    /**
     * 取得父節點 appId，若自己是根節點，則回傳 null
     *
     * @return 父節點 appId
     */
    public String getParentAppId() {
        DWServiceChainTraceElement parent = this.getParent();
        return parent == null ? null : parent.getAppId();
    }

    public DWServiceChainTraceElement getParent() {
        return getParent(0);
    }

    /**
     * 取得父節點的層級
     *
     * @return 父節點 層級
     */
    public int getParentLayer() {
        return this.parentLayer;
    }

    /**
     * 可取得指定父節點資訊
     * <table border="1">
     * <tr><th>index</th><th>正確的呼叫圖</th><th>可取得的資料</th></tr>
     * <tr>
     * <td>1</td>
     * <td>reporting(0^001) << auditing(1^002) << accounting(2^003) << ledgering(3^004)</td>
     * <td>auditing</td>
     * </tr>
     * </table>
     *
     * @param index 指定父節點為以自己為基準的 index
     * @return {@link DWServiceChainTraceElement}
     */
    public DWServiceChainTraceElement getParent(int index) {
        // Indexes count outward from the nearest caller. For ledgering with stack [accounting,
        // auditing, reporting], index 1 gives auditing and index 3 gives null.
        if (index < 0)
            throw new IllegalArgumentException("index can not less than zero");

        if (callerStacks.size() <= index)
            return null;

        return callerStacks.get(index);
    }

    /**
     * 判斷是否為根 (callerStacks 長度為 0)
     *
     * @return True if parent stack size is 0
     */
    public boolean isRoot() {
        return this.callerStacks.size() == 0;
    }

    /**
     * 取的父堆疊中的最後一個，最底層為根；若沒有父節點則為自己
     *
     * @return 取得根呼叫者
     */
    public DWServiceChainTraceElement getRoot() {
        // The last stack entry is the farthest caller; with an empty stack this node itself is the
        // root, so getRootId returns its own id.
        if (callerStacks.size() > 0)
            return callerStacks.get(callerStacks.size() - 1);

        return this;
    }

    /**
     * 取得根節點 ID
     *
     * @return 根節點 ID
     */
    public String getRootId() {
        return this.getRoot().getId();
    }

    /**
     * 自己為同層節點中的第N次呼叫
     *
     * @return 自己為同層節點中的第N次呼叫
     */
    public int getSeq() {
        return this.selfSeq;
    }

    /**
     * 自己目前的層級位置從0開始，若父節點層級為 0, 則自己的層級 = parentLayer + 1 = 1
     *
     * @return 自己目前的層級位置從0開始，若父節點層級為 0, 則自己的層級 = parentLayer + 1 = 1
     */
    public int getLayer() {
        // Recovery stores layer - 1 here, so this returns the layer read from the string
        // unchanged. A string starting with "2" gives back 2.
        return parentLayer + 1;
    }

    /**
     * 
     * @return 同服務第幾次被呼叫
     */
    public int getInvocationCount() {
        return invocationCount;
    }

    /**
     * 使同服務呼叫次數後 + 1;
     * @return 同服務第幾次被呼叫
     */
    public int increaseInvocationCount() {
        // Pre-increment returns the new value: starting from 0, the first call returns 1. toString
        // carries this count onward.
        return ++invocationCount;
    }

    /**
     * Joins the callers nearest first. With self A^x, seq 0 and stack [B^y], the result is "trace
     * info: me: A^x, seq=0 << B^y". Excluding self with an empty stack leaves only the "trace
     * info: " prefix.
     */
    public String getTraceInfo(boolean includeSelf) {
        List<String> parentStackStrings = this.callerStacks.stream().map(p -> p.toString())
                .collect(Collectors.toList());
        String stackString = String.join(" << ", parentStackStrings);
        String sessionInfo;

        if (includeSelf) {
            if (stackString.length() > 0) {
                stackString = " << " + stackString;
            }
            sessionInfo = String.format("me: %s, seq=%s", super.toString(), this.getSeq()) + stackString;
        } else {
            sessionInfo = stackString;
        }
        sessionInfo = "trace info: " + sessionInfo;
        return sessionInfo;
    }

    @Override
    public String toString() {
        List<String> parentStackStrings = this.callerStacks.stream().map(p -> p.toString())
                .collect(Collectors.toList());
        String stackString = String.join(",", parentStackStrings);
        // The leading comma is added only when callers exist, so a root serializes as "0,0:A^x"
        // with no trailing comma.
        if (stackString.length() > 0) {
            stackString = "," + stackString;
        }
        return this.getLayer() + "," + this.invocationCount + ":" + super.toString() + stackString;
    }

    @Override
    public DWServiceChainCurrentElement clone() throws CloneNotSupportedException {
        DWServiceChainCurrentElement clonedElement = (DWServiceChainCurrentElement) super.clone();
        // The superclass copy shares the list, so the stack is rebuilt with cloned elements.
        // Otherwise changes on either copy would show in the other.
        if(this.callerStacks != null){
            clonedElement.callerStacks = new ArrayList<>();
            for (DWServiceChainTraceElement stackItem : this.callerStacks) {
                clonedElement.callerStacks.add(stackItem.clone());
            }
        }
        return clonedElement;
    }
}
