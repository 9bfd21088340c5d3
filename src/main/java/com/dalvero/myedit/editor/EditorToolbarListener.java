package com.dalvero.myedit.editor;

/**
 * One callback per toolbar action; none has a default, so implementers must handle all sixteen.
 */
public interface EditorToolbarListener {
  void onOpen();      // 열기
  void onSave();      // 저장
  void onSaveAs();    // 다른 이름으로 저장
  void onSearch();    // 찾기/바꾸기
  void onUndo();      // 되돌리기
  void onRedo();      // 다시 실행
  void onCut();       // 잘라내기
  void onCopy();      // 복사
  void onPaste();     // 붙여넣기
  void onMoveCursorLeft();   // 커서 왼쪽 이동
  void onMoveCursorRight();  // 커서 오른쪽 이동
  void onGoToStart();        // 처음으로 이동
  void onGoToEnd();          // 끝으로 이동
  void onGoToLineStart();    // 현재 줄의 시작으로 이동
  void onGoToLineEnd();      // 현재 줄의 끝으로 이동
  void onInsertTab();        // 탭 삽입
}
