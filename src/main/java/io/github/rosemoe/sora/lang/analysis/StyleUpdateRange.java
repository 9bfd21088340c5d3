package io.github.rosemoe.sora.lang.analysis;

import iterators.LineIndexIterator;

/**
 * Range of lines affected by a style update
 */
public interface StyleUpdateRange {
    
    /**
     * Check whether the given index is in this range
     * 지정된 인덱스가 이 범위 내에 있는지 확인합니다.
     */
    boolean isInRange(int index);
    
    /**
     * Get the updated line index iterator
     * 업데이트된 라인 인덱스 반복기 가져오기
     */
    LineIndexIterator lineIndexIterator(int threshold);

}
